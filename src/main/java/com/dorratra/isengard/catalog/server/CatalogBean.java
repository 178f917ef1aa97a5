/*
 * Exposes a catalog of bean descriptors as a message service and hands each operation to a
 * CatalogCore, which keeps descriptors in a directory tree keyed by instance name and asks each
 * bean's container to start, update or remove it. activate must run first, since it builds the
 * core that every later call uses. Most public methods are synchronized, so tree changes and
 * container calls run one at a time, and lower-level tree exceptions reach callers wrapped in
 * CatalogException.
 */
package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.LinkedList;
import java.util.List;

public class CatalogBean extends AIsengardBean
    implements ICatalogService,ICatalogServiceLocal {

    public final static String kCatalogSeparator = "/";
    /*
     * Catalog Bean property names
     */
    public final static String kDatabaseServiceAttributeName = "database-service";
    public final static String kUseDatabaseAttributeName = "use-database";
    public final static String kCatalogFilenameAttributeName = "catalog-file";

    /**
     * Null until activate runs; the delegating methods read it without a check.
     */
    private CatalogCore fCatalogCore;

    private void createCatalogCore() {
        fCatalogCore = new CatalogCore(getPostOffice(),getFeedbackChannel());
    }

    public void activate() throws IsengardException {
        createCatalogCore();
        createMessageService(ICatalogService.class,null);
    }

    /*
     * @see com.dorratra.isengard.catalog.server.ICatalogService#addBean(com.dorratra.isengard.container.beans.IsengardBeanDescriptor)
     */
    synchronized public void addBean(IsengardBeanDescriptor bean)
        throws BeanActivationException,CatalogException {
        try {
            // The core adds the tree entry first and deletes it again if the container fails to
            // activate the bean, so a failed add leaves no catalog entry.
            fCatalogCore.addBean(bean);
        } catch (EntryAlreadyExistsException e) {
            throw new CatalogException(e);
        }

    }

    /**
     * @see com.dorratra.isengard.catalog.server.ICatalogService#updateBean(java.lang.String, java.lang.Object)
     */
    synchronized public Object updateBean(String instanceName,Object data)
        throws CatalogException,BeanUpdateException{
        try {
            // An unknown or malformed name becomes CatalogException, while a lost container
            // connection arrives as BeanUpdateException.
            return fCatalogCore.updateBean(instanceName,data);
        } catch (EntryNotFoundException e) {
            throw new CatalogException(e);
        } catch (InvalidPathException e) {
            throw new CatalogException(e);
        }
    }
    /*
     * @see com.dorratra.isengard.catalog.server.ICatalogService#addBeans(com.dorratra.isengard.container.beans.IsengardBeanDescriptor[])
     */
    synchronized public void addBeans(IsengardBeanDescriptor[] beans)
        throws CatalogException {
        // Unlike addBean, a failure does not stop the loop: each failing descriptor is recorded
        // and the rest are still tried.
        List failedDescriptors = new LinkedList();
        for (int i=0;i<beans.length;i++) {
            try {
                fCatalogCore.addBean(beans[i]);
            } catch (IsengardException e) {
                failedDescriptors.add(beans[i]);
                if (getFeedbackChannel().isDebugEnabled(getModule())) {
                    getFeedbackChannel().debug(getModule(),
                        "Exception while adding beans.",e);
                    
                }
            }
        }
        // For example, 2 failures out of 5 give the message "2 of 5 beans failed to activate."
        // with those 2 descriptors, while the other 3 stay in the catalog.
        if (failedDescriptors.size()>0) {
            throw new CatalogException(
                new StringBuffer(String.valueOf(failedDescriptors.size()))
                    .append(" of ").append(beans.length).append(" beans failed to activate.").toString(),
                        (IsengardBeanDescriptor[])failedDescriptors.toArray(new IsengardBeanDescriptor[0]));
            
        }
    }


    public void removeBean(String bean) throws CatalogException {
        try {
            // A lost container connection puts the entry back into the tree, and like any other
            // failure it reaches the caller as CatalogException.
            fCatalogCore.removeBeanFromCore(bean);
        } catch (Exception e) {
            throw new CatalogException(e);
        }
    }

    /*
     * @see com.dorratra.isengard.catalog.server.ICatalogService#removeBeans(String[])
     */
    synchronized public void removeBeans(String[] beans)
        throws CatalogException {
        try {
            // Names are removed in order and the first failure stops the loop, so beans removed
            // before it stay removed.
            fCatalogCore.removeBeans(beans);
        } catch (EntryNotFoundException e) {
            throw new CatalogException(e);
        }
    }
    /*
     * @see com.dorratra.isengard.catalog.server.ICatalogService#query(java.lang.String)
     */
    synchronized public IsengardBeanDescriptor[] query(String query) {
        // Returns the exact match first, if any, then every entry below that path; finding nothing
        // gives an empty array.
        return fCatalogCore.queryBeans(query);
    }

    static public ICatalogService getCatalogService(PostOffice po) throws ConnectionException{
        try {
            // A ServiceException is rethrown as an unchecked error, so callers only handle a lost
            // connection.
            return (ICatalogService)MessageServiceFactory.getService(po,ICatalogService.class);
        } catch (ServiceException e) {
            throw new UnexpectedExceptionError(e);
        }
    }


    public void addClassBean(Class beanClazz) throws CatalogException,BeanActivationException {
        IsengardBeanDescriptor bean =
            IsengardBeanDescriptor.getInitialBeanDescriptor("controller",beanClazz);
        addBean(bean);
    }

    synchronized public void passivateBeans() {
        // Removes beans from their containers newest first, skipping lost connections, then
        // empties the tree.
        fCatalogCore.passivateBeans();    
    }
}
