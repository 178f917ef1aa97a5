/*
 * Activation failure for a bean whose dependencies cannot be resolved; a subtype of
 * BeanActivationException.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

public class UnresolvedDependenciesException extends BeanActivationException {

   private static final long serialVersionUID = 8465181569888502520L;

   public UnresolvedDependenciesException() {
      super();
   }

   public UnresolvedDependenciesException(String errorMessage) {
      super(errorMessage);
   }

   public UnresolvedDependenciesException(Throwable t) {
      super(t);
   }

   public UnresolvedDependenciesException(IsengardBeanDescriptor bean, Throwable t) {
      // The message is the fixed prefix followed by the descriptor's string form, with t kept as
      // the cause.
      super(new StringBuffer("Error resolving bean dependencies: ").append(bean).toString(), t);
   }

}
