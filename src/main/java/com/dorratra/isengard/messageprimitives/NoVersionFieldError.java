/*
 * Error reporting that the interface has no visible Message Service version field; it keeps the
 * underlying cause.
 */
package com.dorratra.isengard.messageprimitives;

public class NoVersionFieldError extends Error
{
        private static final long serialVersionUID = -5253678317968069118L;
        private Throwable fReason;
        
        public NoVersionFieldError(Throwable reason)
        {
                super("There is no Message Service version field on the interface or it is not visible");
                // Stored only here and never passed to super, so getCause returns null and callers
                // must use getReason.
                fReason = reason;
        }
        
        public Throwable getReason()
        { return fReason; }
}
