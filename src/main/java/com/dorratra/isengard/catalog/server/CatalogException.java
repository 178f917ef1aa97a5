/*
 * Reports catalog failures either by wrapping a causing exception or as a message together with
 * the bean descriptors involved.
 */
package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

/**
 * The general CatalogBean exception.
 */
public class CatalogException extends IsengardException {
    private static final long serialVersionUID = -3278159634730694260L;

    /**
     * Stays null unless the message constructor or the setter supplies it.
     */
    private IsengardBeanDescriptor[] fIsengardBeanDescriptor;
    
    public CatalogException(Exception e) {
        super(e);
    }
    public CatalogException() {
        super();
    }
    /**
     * addBeans uses this form to carry the descriptors that failed to activate.
     */
    public CatalogException(String message,IsengardBeanDescriptor[] descriptors) {
        super(message);
        fIsengardBeanDescriptor = descriptors;
    }
    protected IsengardBeanDescriptor[] getIsengardBeanDescriptor() {
        return fIsengardBeanDescriptor;
    }
    protected void setIsengardBeanDescriptor(IsengardBeanDescriptor[] isengardBeanDescriptor) {
        fIsengardBeanDescriptor = isengardBeanDescriptor;
    }
}
