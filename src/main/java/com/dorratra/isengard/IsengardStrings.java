/*
 * Lazily builds one shared IsengardStrings. Its localizer looks each key up in the IsengardStrings
 * resource bundle and fills the pattern's placeholders through MessageFormat.
 */
package com.dorratra.isengard;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The localized strings of Isengard, read from the IsengardStrings bundle.
 */
public class IsengardStrings
{
	private static final String kBundleName = "com.dorratra.isengard.IsengardStrings";

	private static IsengardStrings sInstance;

	private final IStringLocalizer fLocalizer;

	private IsengardStrings()
	{
		final ResourceBundle bundle = ResourceBundle.getBundle(kBundleName);
		fLocalizer = new IStringLocalizer()
		{
			public String getFormattedLocalizedString(String aKey, Object... aArguments)
			{
				// A missing key makes getString throw MissingResourceException. The pattern "{0}
				// of {1}" with arguments "a" and "b" gives "a of b".
				return MessageFormat.format(bundle.getString(aKey), aArguments);
			}
		};
	}

	public static synchronized IsengardStrings getInstance(IModuleFeedbackChannel aFeedback)
	{
		if (sInstance == null)
		{
			sInstance = new IsengardStrings();
		}
		return sInstance;
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fLocalizer;
	}
}
