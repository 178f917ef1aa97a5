/*
 * Finds a public constructor of a class whose declared parameter types can each accept an argument
 * of the matching requested class. It returns the first compatible one in the order that
 * getConstructors reports them. If none fits, it throws NoSuchMethodException naming the class and
 * the requested type names. Only public constructors are considered.
 */
package com.dorratra.isengard.util.reflect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils
{

    private ReflectionUtils( )
    {
    }

    public static Constructor findConstructor( Class clazz , Class[] classParam ) throws NoSuchMethodException
    {
        Constructor foundConstructor = null;
        Constructor[] constructors = clazz.getConstructors( );
        
        int numConstructors = constructors.length;
        // The loop ends at the first match. With a request of {String}, either an (Object) or a
        // (String) constructor could be returned, whichever comes first.
        for( int i = 0 ; i < numConstructors && foundConstructor == null ; i++ )
        {
            Constructor testConstructor = constructors[i];
            Class[] paramTypes = testConstructor.getParameterTypes( );
            boolean foundMatch = false;
            if( paramTypes.length == classParam.length )
            {
                int numParamTypeMatches = 0;
                for( int j = 0 ; j < classParam.length ; j++ )
                {
                    // Widening is allowed: Object.class.isAssignableFrom(String.class) is true.
                    // The first mismatch breaks out early, so the count stays below the length and
                    // the constructor is rejected.
                    if( paramTypes[j].isAssignableFrom( classParam[j] ) )
                        numParamTypeMatches++;
                    else
                        break;
                }
                foundMatch = numParamTypeMatches == paramTypes.length;
            }
            if( foundMatch )
                foundConstructor = testConstructor;
        }
        
        if( foundConstructor == null )
        {
            List paramClasses = new ArrayList( classParam.length );
            for( int i = 0 ; i < classParam.length ; i++ )
                paramClasses.add(classParam[i].getName( ) );
            throw new NoSuchMethodException( 
            "Could not find constructor for class: " + clazz.getName( ) + " taking parameters of type: " +
            paramClasses );
        }
        
        return foundConstructor;
    }
}
