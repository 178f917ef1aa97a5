/*
 * Exception for a failed bean update, as thrown by updateBean; it carries only a wrapped cause.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;

public class BeanUpdateException extends IsengardException {

   private static final long serialVersionUID = -5063304523975152836L;

   public BeanUpdateException(Throwable t) {
      super(t);
   }

}
