/*
 * Declares a public readResolve hook, the Java serialization convention for substituting an object
 * after it is read.
 */
package com.dorratra.isengard.data;

import java.io.ObjectStreamException;

public interface IIsengardReadResolve
{
   public Object readResolve()
      throws ObjectStreamException;

}
