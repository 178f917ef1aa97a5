package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

/**
 * The ICatalogServiceLocal interface is the local service interface used by the
 * application programmer.  There are three main purposes of this interface:
 * 1) To add beans to the catalog with an address and to start them in the
 * container.
 * 2) To remove beans from the catalog seamlessly.
 * 3) To query the catalog in order to find the address of a given service in any
 * site.
 * 
 */
public interface ICatalogServiceLocal {
    /**
     * Version of this service interface.
     */
    public final static int kInterfaceVersion = 1;
    
	/**
	 * Name of the default container for local beans.
	 */
	public final static String kControllerContainerName = "controller";

	/**
	 * Add a bean to the bean store and start it in the container.
	 * @param bean: The bean descriptor.
	 * @throws BeanActivationException If the bean could not be activated
	 */
	public void addBean(IsengardBeanDescriptor bean)
		throws CatalogException,BeanActivationException;

	/**
	 * Add multiple beans to the catalog.
	 * @param beans: The bean descriptors.
	 * @throws CatalogException A problem occured while adding the bean.
     * @throws BeanActivationException A problem occured while activating
     * the bean.
	 */
	public void addBeans(IsengardBeanDescriptor[] beans)
		throws CatalogException,BeanActivationException;
    
    /**
     * Adds a bean of the given class to the controller container, using the
     * bean's default values.
     * @param beanClazz The Bean's Class
     * @throws CatalogException - A Catalog error occured while adding the bean.
     * @throws BeanActivationException Couldn't activate the bean
     */ 
    public void addClassBean(Class beanClazz) 
        throws CatalogException, BeanActivationException;

    /**
     * Update an Isengard Bean's state by name.
     * @param instanceName The name of the bean, ie: //client/abc/mybeawn.
     * @param data The data to be updated when the bean applies them
     * @return The result returned by the bean's container.
     * @throws CatalogException
     * @throws BeanUpdateException
     */
    public Object updateBean(String instanceName,Object data)
        throws CatalogException,BeanUpdateException;
    

	/**
	 * Remove a bean from the catalog store and remove it from the container.
	 * 
	 * @param bean: The bean name.
	 * @exception CatalogException: The bean could not be removed.
	 */
	 public void removeBean(String bean)
				throws CatalogException;
	/**
	 * Remove multiple beans from the catalog.
	 * @param beans: The bean names.
	 */
 	 public void removeBeans(String[] beans)
				throws CatalogException;

	/**
	 * Query the BeanStore for particular bean names.
	 * @param query: The bean query string.
	 * @return: The bean descriptors that were found, if the query was valid, but
	 *	no beans were found, then this will return an array of zero length.
	 */
	public IsengardBeanDescriptor[] query(String query);

    /**
     * This method is used to passivate the beans.  It removes the beans from
     * their containers, latest started first, and clears the catalog.
     */
	public void passivateBeans();
    
}
