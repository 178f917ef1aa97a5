package com.dorratra.isengard.messageprimitives;

import java.lang.reflect.Field;

/**
 * Helper class for looking up interface versions.
 */
public class InterfaceUtilities
{
   /**
    * Given a class, returns the value of its kInterfaceVersion field.
    * @param clazz the class to discover version information for
    * @return the version of the class, or 1 if it cannot be read.
    */
   public static int getInterfaceVersion(final Class clazz)
   {
      try
      {
         // getDeclaredField finds only fields declared on clazz itself, not inherited ones.
         final Field versionField = clazz.getDeclaredField("kInterfaceVersion");
         return versionField.getInt(clazz);
      }
      catch (final Throwable e)
      {
         // Any failure gives 1: no such field, a field that is not an int, no access, or a null
         // clazz.
         return 1;
      }
   }

}
