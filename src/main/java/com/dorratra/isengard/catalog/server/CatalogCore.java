package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.IContainerControlService;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.DirectoryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.DirectoryPathTokenizer;
import com.dorratra.isengard.util.tree.DirectoryTreeNode;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The CatalogCore is the actual catalog services business class.
 */
class CatalogCore {
    private static Module sModule = new Module("CatalogCore");
 
    private static final IsengardBeanDescriptor kNoResults[] =
        new IsengardBeanDescriptor[0];
 
    private final DirectoryTreeNode fRootNode;
    private final IModuleFeedbackChannel fFeedback;
    private final PostOffice fPostOffice;
    private int fOrder = 0;

    CatalogCore(PostOffice po,IModuleFeedbackChannel feedback) {
        fFeedback = feedback;
        fPostOffice = po;
        // A null post office fails the assertion, since every container call below goes through
        // it.
        if (fPostOffice == null) {
            Assertion.wilyAssert(false);
        }
        // The root has an empty name, and bean instance names are stored as paths beneath it.
        fRootNode = new DirectoryTreeNode(null,"",null);
    }
     
        
    /**
     * 
     * Add a bean descriptor to the catalog and start it up in the container.
     * @param bean The bean descriptor.
     * @throws EntryAlreadyExistsException - A bean with that name already
     * exists in the catalog.
     * @throws InvalidPathException - The bean name is invalid.
     * @throws BeanActivationException  - The bean failed to start up in the
     * container.
     */
    private void addBeanToCatalogAndCore(IsengardBeanDescriptor bean)
        throws EntryAlreadyExistsException, InvalidPathException,
            BeanActivationException {
        if (fFeedback.isTraceEnabled(sModule)) {
            fFeedback.trace(sModule,"Catalog: Adding bean - "+
                bean.getInstanceName());
        }
            
        DirectoryPath path = new DirectoryPath(bean.getInstanceName());
        // Every add uses up the next startup number, even when activation later fails and the
        // entry is rolled back. Numbers can therefore have gaps, but they always rise in the order
        // beans were added.
        CatalogEntry entry = new CatalogEntry(bean,fOrder++);
        // The catalog entry is stored before the container is asked to start the bean. The name is
        // claimed first, so a duplicate fails here without touching the container.
        fRootNode.addIfNotExists(new DirectoryPathTokenizer(path),entry);
    			
        String containerPath = bean.getContainerName();
        try {
            IContainerControlService containerService = 
                BeanContainerCore.getContainerControlService(fPostOffice,containerPath);
            containerService.addBean(bean);
        } catch (ConnectionException e) {
            // A lost connection is reported as an activation failure. The entry is removed again
            // so the catalog does not list a bean its container never took.
            fRootNode.deleteEntry(new DirectoryPathTokenizer(path));
            throw new BeanActivationException("The connection to the remote node was lost and the bean was not activated");
        } catch (BeanActivationException e) {
            //Bean was not activated successfully - roll it back out of the catalog.
            fRootNode.deleteEntry(new DirectoryPathTokenizer(path));
            throw e;
        }
    }

    /**
     * Remove a bean from the Catalog.
     * @param beanName The name of the bean.
     * @return The bean's CatalogEntry.
     * @throws InvalidPathException The bean path name is invalid.
     * @throws EntryNotFoundException A bean with that name does not exist in the
     * catalog.
     * @throws CatalogException The connection to the container was lost; the
     * bean stays in the catalog.
     * 
     */
    CatalogEntry removeBeanFromCore(String beanName)
        throws InvalidPathException, EntryNotFoundException, CatalogException {
        // The entry leaves the catalog before the container is called. A null result means nothing
        // was stored under that name.
        CatalogEntry entry = (CatalogEntry)fRootNode.deleteEntry(
            new DirectoryPathTokenizer(beanName));
        if (entry == null) {
            throw new EntryNotFoundException("There was no entry found for: "+beanName);
        }
        String containerPath = entry.getBean().getContainerName();
        
        try {
            IContainerControlService containerService =
                BeanContainerCore.getContainerControlService(fPostOffice,containerPath);
            containerService.removeBean(entry.getBean());
            
        } catch (ConnectionException e) {
            //The bean was not removed from its container - roll it back into the catalog.
            try {
                // Putting the entry back keeps the catalog in step with a container that still
                // runs the bean. If the name was taken again in the meantime, the entry already
                // there stays.
                fRootNode.addIfNotExists(new DirectoryPathTokenizer(beanName),entry);
            } catch (EntryAlreadyExistsException ignored) {
            }
            throw new CatalogException(e);
        }
        return entry;
    }   
    /**
     * Removes multiple beans in one call.
     * @param beans The bean names.
     * @throws EntryNotFoundException A bean in the bean list does not exist in
     * the catalog.
     * @throws CatalogException
     */
    void removeBeans(String[] beans) throws EntryNotFoundException,CatalogException {
        try {
            // Stops at the first bean that fails. Beans removed before it stay removed.
            for (int i=0;i<beans.length;i++) {
                removeBeanFromCore(beans[i]);
            }
        } catch (InvalidPathException e) {
            // Path errors are wrapped so callers see one catalog-level failure type.
            throw new CatalogException(e);
        }
    }
    /**
     * Add a bean to the catalog and start it in the container.
     * @param bean The bean descriptor object.
     * @throws EntryAlreadyExistsException
     * @throws CatalogException
     * @throws BeanActivationException
     */
    void addBean(IsengardBeanDescriptor bean)
        throws EntryAlreadyExistsException,CatalogException,BeanActivationException {
        try {
            addBeanToCatalogAndCore(bean);
        } catch (InvalidPathException e) {
            throw new CatalogException(e);
        }
    }

    IsengardBeanDescriptor[] queryBeans(String query) {
        DirectoryPath queryPath = new DirectoryPath(query);
        List output = new ArrayList();
        try {
            // The exact name is checked first, so a bean stored at the query path itself leads the
            // results, ahead of the beans below it.
            if (fRootNode.hasEntry(
                new DirectoryPathTokenizer(queryPath))) {
                CatalogEntry entry = (CatalogEntry)
                    fRootNode.getEntry(
                        new DirectoryPathTokenizer(queryPath));
                output.add(entry.getBean());            
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(
                new StringBuffer("The query [").append(query).append("]").
                append(" caused an unexpected error: ").append(e).toString());
        }
                          
        // Beans below the query path follow. An invalid path here is ignored, and only the exact
        // match, if any, is returned.
        try {
            Iterator it = 
                fRootNode.getSubDirectoryIterator(
                    new DirectoryPathTokenizer(queryPath));
            
            while (it.hasNext()) {
                DirectoryPathAndEntry path = (DirectoryPathAndEntry)it.next();
                IsengardBeanDescriptor bean = ((CatalogEntry)path.getEntry()).getBean();
                output.add(bean);
            }
                
        } catch (InvalidPathException e) {
            // ignore.
        }
		
        // An empty result gives a zero-length array, not null.
        return (IsengardBeanDescriptor[])output.toArray(kNoResults);
    }

    /**
     * Holds the bean descriptor together with the startup number that passivateBeans sorts on.
     */
    private static class CatalogEntry implements DirectoryEntry {
        private static final long serialVersionUID = 7689789411182596125L;
        private IsengardBeanDescriptor fBean;
        public int fStartupOrder;
		
        public CatalogEntry() {
        }

        public CatalogEntry(IsengardBeanDescriptor bean,int startupOrder) {
            fBean = bean;
            fStartupOrder = startupOrder;
        }

        public IsengardBeanDescriptor getBean() {
            return fBean;
        }
        /*
         * @see com.dorratra.isengard.util.tree.DirectoryEntry#writeExternal(java.io.ObjectOutput)
         */
        public void writeExternal(ObjectOutput out) throws IOException {
        }
        /*
         * @see com.dorratra.isengard.util.tree.DirectoryEntry#readExternal(java.io.ObjectInput)
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        }

    }

    /**
     * Returns the bean when its instance name starts with the prefix. A node without an entry, or
     * a name that does not match, gives null.
     */
    public Object queryMatches(Object query,Object stateInformation) {
        String prefix = (String)query;
        DirectoryPathAndEntry entry = (DirectoryPathAndEntry)stateInformation;
        CatalogEntry catalog = (CatalogEntry)entry.getEntry();
        if (catalog != null) {
            String beanName = catalog.getBean().getInstanceName();
            if (beanName.startsWith(prefix)) {
                return catalog.getBean();
            }
        }
        return null;
    }
    /**
     * Update the bean information of an Isengard Bean.
     * @param instanceName The name of the bean, ie: //client/abc/mybeawn.
     * @param data The data to be updated when the bean applies them
     * @return The result returned by the bean's container.
     * @throws InvalidPathException
     * @throws EntryNotFoundException
     * @throws BeanUpdateException
     */
    public Object updateBean(String instanceName,Object data)
        throws InvalidPathException,EntryNotFoundException,BeanUpdateException {
        CatalogEntry entry = (CatalogEntry)fRootNode.getEntry(
            new DirectoryPathTokenizer(instanceName));
        String containerPath = entry.getBean().getContainerName();
       	try {
				IContainerControlService containerService = BeanContainerCore.getContainerControlService(fPostOffice,containerPath);
				return containerService.updateBean(entry.getBean(),data);
 
			} catch (ConnectionException e) {
				// A lost connection surfaces as an update failure. This method leaves the catalog
				// entry unchanged.
				throw new BeanUpdateException(e);
			}
    }

    /**
     * Orders catalog entries by descending startup order.
     */
    private class CatalogEntryComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            CatalogEntry catalogEntry1 = (CatalogEntry)o1;
            CatalogEntry catalogEntry2 = (CatalogEntry)o2;
            // Startup numbers come from fOrder++ starting at 0, so a positive result puts the
            // later-added entry first. For example, orders 3 and 7 give 4, and 7 sorts ahead of 3.
            return catalogEntry2.fStartupOrder - catalogEntry1.fStartupOrder;
        }
    }

    public void passivateBeans() {
        Vector catalogEntries = new Vector();
        Iterator iter = fRootNode.iterator();
        while (iter.hasNext()) {
            DirectoryPathAndEntry pathAndEntry =
                (DirectoryPathAndEntry)iter.next();
            if (pathAndEntry.getEntry() instanceof  CatalogEntry) {
                catalogEntries.add(pathAndEntry.getEntry());
            }
        }
        // Descending startup order stops beans in the reverse of the order they were added, so
        // each bean goes down before any bean added ahead of it.
        Collections.sort(catalogEntries,new CatalogEntryComparator());
        Iterator sortedIter = catalogEntries.iterator();
        while (sortedIter.hasNext()) {
            CatalogEntry catalogEntry = (CatalogEntry)sortedIter.next();
            String containerPath = catalogEntry.getBean().getContainerName();
           	try {
                IContainerControlService containerService = 
                    BeanContainerCore.getContainerControlService(fPostOffice,containerPath);
                // A lost connection to one container is swallowed so the remaining beans are still
                // removed.
                containerService.removeBean(catalogEntry.getBean());
            } catch (ConnectionException e) {
                
            }
        }
        // The catalog is emptied whether or not every container removal went through.
        fRootNode.clear();    
        
    }
}
