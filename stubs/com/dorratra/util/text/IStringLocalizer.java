// Stand-in for the maker's util library (com.dorratra.util.text), not available: source of localized, formatted strings.
package com.dorratra.util.text;

public interface IStringLocalizer
{
	/** The string for aKey with aArguments filled in (MessageFormat). */
	String getFormattedLocalizedString(String aKey, Object... aArguments);
}
