package com.dorratra.isengard.data;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Interface for classes that write themselves out in externalized form.
 */
public interface IIsengardStaticExternalizable
{
   /**
    * Method that writes out the object in externalized form.
    * @param output the output stream to write the object to
    */
   public void writeExternal(final ObjectOutput output)
      throws IOException;
}
