/*
 * Checked exception that carries only a message string and adds no fields of its own.
 */
package com.dorratra.isengard.messageprimitives;

public class MaxMomsExceededException extends Exception
{
   private static final long serialVersionUID = 1356652442451446110L;

   public MaxMomsExceededException(final String message)
   {
      super(message);
   }
}
