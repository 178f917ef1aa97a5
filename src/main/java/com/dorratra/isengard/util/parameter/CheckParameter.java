package com.dorratra.isengard.util.parameter;

/**
 * Parameter checking helpers used throughout Isengard.  In this build the checks perform no validation.
 */
public class CheckParameter
{
    /**
     * Private constructor so the class is never instantiated; every check is a static call.
     */
    private CheckParameter( ){}

    /**
     * notNull check on an Object; performs no validation in this build.
     * @param paramName a String representation of the parameter name
     * @param paramValue the parameter passed by the caller that should not be null
     */
    public static void notNull( String paramName, Object paramValue )
    {
    }

    /**
     * A notNull test intended for Strings; delegates to notNull.
     * @param paramName a String representation of the parameter name
     * @param paramValue the parameter passed by the caller that should not be null or empty.
     */
    public static void notEmptyString( String paramName, String paramValue )
    {
        // No separate emptiness test is made here, so a string gets exactly what notNull does with
        // it.
        notNull( paramName, paramValue );
    }

    /**
     * A notNull test intended for arrays; delegates to notNull.
     * @param paramName a String representation of the parameter name
     * @param paramValue the parameter passed by the caller that should not be null or empty.
     */
    public static void notEmptyArray( String paramName, Object[] paramValue )
    {
        notNull( paramName, paramValue );
    }

    /**
     * A basic test for an integer value that should be at least a particular minimum value; performs no
     * validation in this build.  This method provides a basis for the positive and negative checks below.
     * @param paramName a String representation of the parameter name
     * @param paramValue the parameter passed by the caller that should be greater than or equal to the minimum value
     * @param minValue the lowest value that the parameter should have
     */
    public static void notLessThan( String paramName, int paramValue, int minValue )
    {
    }

    /**
     * A negative test for an integer that should be greater than or equal to zero.
     * @param paramName a String representation of the parameter name
     * @param paramValue the parameter passed by the caller that should greater than or equal to zero
     */
    public static void notNegative( String paramName, int paramValue )
    {
        // A bound of 0 means the accepted range is 0 through Integer.MAX_VALUE.
        notLessThan( paramName, paramValue, 0 );
    }

    /**
     * A positive test for an integer that should be 1 or greater.
     * @param paramName a String representation of the parameter name
     * @param paramValue the parameter passed by the caller that should be greater than or equal to 1
     */
    public static void isPositive( String paramName, int paramValue )
    {
        // A bound of 1 places 0 below the range, unlike notNegative where 0 is accepted.
        notLessThan( paramName, paramValue, 1 );
    }
}
