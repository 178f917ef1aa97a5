package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The ICatalogService interface is the public service interface used by the
 * application programmer.  There are three main purposes of this interface:
 * 1) To add beans to the catalog with an address and to start them in the
 * container.
 * 2) To remove beans from the catalog seamlessly.
 * 3) To query the catalog in order to find the address of a given service in any
 * site.
 * 
 */
public interface ICatalogService extends IMessageService {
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
	 * @exception ConnectionException: Connection lost to the catalog service.
	 * @throws BeanActivationException If the bean could not be activated
	 */
	public void addBean(IsengardBeanDescriptor bean)
		throws ConnectionException,CatalogException,BeanActivationException;

	/**
	 * Add multiple beans to the catalog.
	 * @param beans: The bean descriptors.
	 * @throws ConnectionException Connection lost to the catalog service.
	 * @throws CatalogException A problem occured while adding the bean.
     * @throws BeanActivationException A problem occured while activating
     * the bean.
	 */
	public void addBeans(IsengardBeanDescriptor[] beans)
		throws ConnectionException,CatalogException,BeanActivationException;
    
    /**
     * Adds a bean of the given class to the controller container, using the
     * bean's default values.
     * @param beanClazz The Bean's Class
     * @throws CatalogException - A Catalog error occured while adding the bean.
     * @throws ConnectionException - Connection lost to the catalog service.
     * @throws BeanActivationException Couldn't activate the bean
     */ 
    public void addClassBean(Class beanClazz) 
        throws ConnectionException, CatalogException, BeanActivationException;

    /**
     * Update an Isengard Bean's state by name.
     * @param instanceName The name of the bean, ie: //client/abc/mybeawn.
     * @param data The data to be updated when the bean applies them
     * @return The result returned by the bean's container.
     * @throws ConnectionException
     * @throws CatalogException
     * @throws BeanUpdateException
     */
    public Object updateBean(String instanceName,Object data)
        throws ConnectionException,CatalogException,BeanUpdateException;
    

	/**
	 * Remove a bean from the catalog store and remove it from the container.
	 * 
	 * @param bean: The bean name.
	 * @exception ConnectionException: Connection lost to the catalog service.
	 */
	 public void removeBean(String bean)
				throws ConnectionException,CatalogException;
	/**
	 * Remove multiple beans from the catalog.
	 * @param beans: The bean names.
	 * @exception ConnectionException: Connection lost to the catalog service.
	 */
 	 public void removeBeans(String[] beans)
				throws ConnectionException,CatalogException;

	/**
	 * Query the BeanStore for particular bean names.
	 * @param query: The bean query string.
	 * @return: The bean descriptors that were found, if the query was valid, but
	 *	no beans were found, then this will return an array of zero length.
	 * @exception ConnectionException: Connection lost to the catalog service.
	 */
	public IsengardBeanDescriptor[] query(String query)
		throws ConnectionException;

    /**
     * This method is used to passivate the beans.  It removes the beans from
     * their containers, latest started first, and clears the catalog.
     * @throws ConnectionException  Connection lost to the catalog service.
     */
	public void passivateBeans() throws ConnectionException;
    
}
