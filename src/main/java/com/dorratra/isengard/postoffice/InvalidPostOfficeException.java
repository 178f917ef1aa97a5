/*
 * Checked exception; its constructor takes a destination and specifier but keeps neither.
 */
package com.dorratra.isengard.postoffice;

public class InvalidPostOfficeException extends Exception {

   private static final long serialVersionUID = -8832665839976394065L;

     public InvalidPostOfficeException(Address destination,
          PostOfficeSpecifier name) {}
}
