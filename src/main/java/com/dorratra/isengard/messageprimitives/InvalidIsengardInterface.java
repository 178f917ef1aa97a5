package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when an interface doesn't meet the requirements checked by validation.
 */

public class InvalidIsengardInterface extends IsengardException
{
   private static final long serialVersionUID = -3743290095731272542L;

   // constructor for an invalid interface exception, thrown when an interface doesn't meet the design requirements
   public InvalidIsengardInterface(final String message)
   {
	   // Only a message constructor exists here, so no cause can be chained.
	   super(message);
   }
}
