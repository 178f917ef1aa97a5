/*
 * Declares a public writeReplace hook, the Java serialization convention for substituting an
 * object before it is written.
 */
package com.dorratra.isengard.data;

import java.io.ObjectStreamException;

public interface IIsengardWriteReplace
{
   public Object writeReplace()
         throws ObjectStreamException;
}
