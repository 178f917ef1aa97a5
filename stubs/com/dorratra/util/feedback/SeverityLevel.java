// Stand-in for the maker's util library (com.dorratra.util.feedback), not available: feedback levels, most severe first.
package com.dorratra.util.feedback;

public enum SeverityLevel
{
	ERROR, WARN, INFO, VERBOSE, DEBUG, TRACE
}
