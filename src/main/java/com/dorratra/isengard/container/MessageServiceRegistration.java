/*
 * Value object describing a message service to register: its handler, interface class, optional
 * relative name, security groups and two flags. The relative name and the hub-name flag can change
 * after construction, while the other fields are fixed. equals and hashCode cover all six fields,
 * comparing the group array by content, so calling either setter changes an instance's equality
 * and hash code.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Arrays;

public class MessageServiceRegistration {

   private final IMessageService fHandler;

   private final Class fInterfaceClass;

   private final String[] fSecurityGroups;

   private final boolean fIsGrouped;

   private String fRelativeServiceName;

   /**
    * Starts false in every constructor; only the setter can turn it on.
    */
   private boolean fPrependHubNameToRelativeServiceName;

   public MessageServiceRegistration(IMessageService handler, Class interfaceClass, String relativeServiceName, String[] securityGroups, boolean isGrouped) {
      fHandler = handler;
      fInterfaceClass = interfaceClass;
      // The caller's array is stored as given, so later changes to it show through
      // getSecurityGroups, equals and hashCode.
      fSecurityGroups = securityGroups;
      fIsGrouped = isGrouped;
      fRelativeServiceName = relativeServiceName;
      fPrependHubNameToRelativeServiceName = false;
   }

   public MessageServiceRegistration(IMessageService handler, Class interfaceClass, String[] securityGroups, boolean isGrouped) {
      // Leaves the relative name null; it can be set later through setRelativeServiceName.
      this(handler, interfaceClass, null, securityGroups, isGrouped);
   }

   public MessageServiceRegistration(IMessageService handler, Class interfaceClass, String relativeServiceName, String[] securityGroups) {
      // Not grouped in this form.
      this(handler, interfaceClass, relativeServiceName, securityGroups, false);
   }

   public IMessageService getHandler() {
      return fHandler;
   }

   public void setRelativeServiceName(String relativeServiceName) {
      fRelativeServiceName = relativeServiceName;
   }

   public String getRelativeServiceName() {
      return fRelativeServiceName;
   }

   public Class getInterfaceClass() {
      return fInterfaceClass;
   }

   public boolean isGrouped() {
      return fIsGrouped;
   }

   public String[] getSecurityGroups() {
      return fSecurityGroups;
   }

   public boolean isPrependHubNameToRelativeServiceName() {
      return fPrependHubNameToRelativeServiceName;
   }

   public void setPrependHubNameToRelativeServiceName(boolean prependHubNameToRelativeServiceName) {
      this.fPrependHubNameToRelativeServiceName = prependHubNameToRelativeServiceName;
   }

   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((fHandler == null) ? 0 : fHandler.hashCode());
      result = prime * result + ((fInterfaceClass == null) ? 0 : fInterfaceClass.hashCode());
      // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
      result = prime * result + (fIsGrouped ? 1231 : 1237);
      result = prime * result + (fPrependHubNameToRelativeServiceName ? 1231 : 1237);
      result = prime * result + ((fRelativeServiceName == null) ? 0 : fRelativeServiceName.hashCode());
      // Hashes the array by content to match the Arrays.equals test in equals; for example, groups
      // {"a"} give 31 * 1 + 97 = 128.
      result = prime * result + hashCode(fSecurityGroups);
      return result;
   }

   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires an exact class match rather than instanceof, so a subclass instance never equals
      // a base-class instance.
      if (getClass() != obj.getClass())
         return false;
      MessageServiceRegistration other = (MessageServiceRegistration)obj;
      if (fHandler == null) {
         if (other.fHandler != null)
            return false;
      } else if (!fHandler.equals(other.fHandler))
         return false;
      if (fInterfaceClass == null) {
         if (other.fInterfaceClass != null)
            return false;
      } else if (!fInterfaceClass.equals(other.fInterfaceClass))
         return false;
      if (fIsGrouped != other.fIsGrouped)
         return false;
      if (fPrependHubNameToRelativeServiceName != other.fPrependHubNameToRelativeServiceName)
         return false;
      if (fRelativeServiceName == null) {
         if (other.fRelativeServiceName != null)
            return false;
      } else if (!fRelativeServiceName.equals(other.fRelativeServiceName))
         return false;
      if (!Arrays.equals(fSecurityGroups, other.fSecurityGroups))
         return false;
      return true;
   }

   /**
    * Gives the same result as Arrays.hashCode(Object[]): 0 for null, 1 for an empty array,
    * otherwise a base-31 fold of the element hashes, with null elements counting as 0.
    */
   private static int hashCode(Object[] array) {
      if (array == null)
         return 0;
      int result = 1;
      for (int index = 0; index < array.length; index++) {
         result = 31 * result + ((array[index] == null) ? 0 : array[index].hashCode());
      }
      return result;
   }

}
