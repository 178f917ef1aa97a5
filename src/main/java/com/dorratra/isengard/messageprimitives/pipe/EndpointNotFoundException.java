/*
 * Thrown when a pipe endpoint is missing, cannot be reached, or is already closed.
 */
package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.IsengardException;

public class EndpointNotFoundException extends IsengardException
{  private static final long serialVersionUID = -8492916860395047656L; }
