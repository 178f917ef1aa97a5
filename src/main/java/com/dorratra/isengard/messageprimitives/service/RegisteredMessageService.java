package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.HashMap;
import java.util.Map;

/**
 * This class may be used in combination with a
 * MessageServiceClient in order to provide a client
 * to the service being provided here.
 */
public class RegisteredMessageService extends MessageService {

	/**
	 * Absolute registry path, set by registerService. It is null until then, which
	 * unregisterService checks for ungrouped services.
	 */
	private String fServiceName;
	/**
	 * Must be set before registerService. It also decides how close() removes the registration.
	 */
	private boolean fGrouped;
	private Map fProperties = new HashMap();

	public RegisteredMessageService(PostOffice po){
		super(po);
	}

	/**
	 * Calls super.close, but also removes the interface from the registry if this is the last one
	 *  
	 * @see com.dorratra.isengard.messageprimitives.service.MessageService#close()
	 */
	public void close(){
		// Unregister failures are ignored so that super.close() always runs.
		try {
			unregisterService();
		} catch (Exception e){
			//Ignored so that the service is always closed
		}
		super.close();
	}
	
	public void setProperties(Map properties){
		// The map is stored by reference, not copied. A null map makes getServiceInfo fail when it
		// copies the properties.
		fProperties = properties;
	}
	
	public void setGrouped(boolean grouped){
		fGrouped = grouped;
	}

	/**
	 * Create a record of the Address and interface this initialized address implements.
	 */
	public MessageServiceInfo getServiceInfo(){
		//The properties as the registry entry holds them
		Map properties = new HashMap(fProperties);
		// The interface name is only known after initialize; it is added to a copy so fProperties
		// is left unchanged.
		if (getServiceInterface() != null){
			properties.put("Interface", getServiceInterface().getName()); //$NON-NLS-1$
		}
		// The service name is null if the service was never registered.
		return new MessageServiceInfo(getAddress(), fServiceName, properties);
	}

	/**
	 * Register the service at the default isengard registry location using the passed in classname
	 * One can register several RegisteredMessageService's using the same classname.
	 *
	 * For safe keeping clients should call close() to remove the classname from the registry
	 * 
	 * This registry location is arranged like:
	 * "/service/<interface class name>"
	 * 
	 * @param interfaceClass The remote interface that the partner Client will complain to.
	 * @param callHandler The actual message handler that implements the service
	 * @throws ConnectionException
	 * @throws EntryAlreadyExistsException
	 * @throws InvalidIsengardInterface
	 */
	public void registerService(Class interfaceClass, IMessageService callHandler) 
	throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface{
		try {
			// With no location, the path is built from the class name alone, so an invalid path is
			// treated as unexpected.
			registerService(interfaceClass, null, callHandler);
		} catch (InvalidPathException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Register this service using the given registration
	 */
	public void registerMessageService(MessageServiceRegistration registration) 
	throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException{
		// No security groups means access is open to all groups.
		if (registration.getSecurityGroups() == null){
			allowAllGroupsToAccess();
		} else {
			setGroupAccess(registration.getSecurityGroups());
		}
		
		// Must precede registerService, which reads fGrouped.
		setGrouped(registration.isGrouped());

		String location = registration.getRelativeServiceName();

		if (registration.isPrependHubNameToRelativeServiceName()){
			// Hub "hubA" with location "printer" gives "hubA/printer"; a null or empty location
			// gives "hubA". After this, location is never null.
			location = new StringBuffer(String.valueOf(getPostOffice().getPostOfficeHub().getHubName())).append(
					(location != null && location.length() != 0) ? new StringBuffer(String.valueOf('/')).append(location).toString() : "").toString(); //$NON-NLS-1$
		}
		
		// A null location uses the default path. An empty one reaches the same path through
		// getServiceName.
		if (location == null){
			registerService(registration.getInterfaceClass(), registration.getHandler());			
		}
		else {
			registerService(registration.getInterfaceClass(), location, registration.getHandler());			
		}
	}
	
	/**
	 * Register the service at the default isengard registry location using the passed in classname
	 * One can register several RegisteredMessageService's using the same classname.
	 *
	 * For safe keeping clients should call close() to remove the classname from the registry
	 * 
	 * This registry location is arranged like:
	 * "/service/<interface class name>/<location>"
	 * 
	 * @param interfaceClass
	 * @param relativeServiceLocation
	 * @param callHandler
	 * @throws ConnectionException
	 * @throws EntryAlreadyExistsException
	 * @throws InvalidIsengardInterface
	 */
	public void registerService(Class interfaceClass, String relativeServiceLocation, IMessageService callHandler) 
	throws EntryAlreadyExistsException, InvalidPathException, ConnectionException, InvalidIsengardInterface {

		// Must run first: the registry entry needs the interface and address set up here.
		initialize(interfaceClass, callHandler);
		
		// Throws IllegalArgumentException if the location begins with '/'.
		fServiceName = getServiceName(interfaceClass, relativeServiceLocation);
		
		//Add / find the interface and address, and save it back
		IRegistryService client = getPostOffice().getRegistry();
		
		//If this is being grouped then add the address to the multiple address's supported by this entry
		if (fGrouped) {
			DirectoryPath path = new DirectoryPath(fServiceName);
			try {
				RegistryEntry entry = client.getEntry(path);
				// The existing group entry gains this address, and its properties are replaced by
				// this service's.
				entry.addAddress(getAddress());
				//Grouped services share one set of properties.
				entry.setProperties(fProperties);

			} catch (EntryNotFoundException e) {
				// No entry yet means this is the first member of the group, so it creates the
				// entry.
				addEntry(client);
			} catch (InvalidPathException e) {
				addEntry(client);
			}
		} else {
			// For ungrouped services, a second registration at the same path may fail with
			// EntryAlreadyExistsException.
			addEntry(client);
		}
	}

	private void addEntry(IRegistryService client) 
		throws EntryAlreadyExistsException, ConnectionException {

		RegistryEntry entry = new RegistryEntry();
		entry.setAddress(getAddress());
		entry.setProperties(fProperties);
		// Set after the caller's properties so the interface name takes precedence over any
		// "Interface" key.
		entry.setProperty("Interface", getServiceInterface().getName()); //$NON-NLS-1$
		
		// The entry is added under the post office of this service's own address.
		client.addEntry(getAddress().getPostOffice(), new DirectoryPath(fServiceName), entry);
	}

	/**
	 * If there were no other services grouped with this one then remove the classname, else
	 * just remove our values from the group
	 * @throws ConnectionException
	 */
	private void unregisterService() throws ConnectionException{
		IRegistryService client = getPostOffice().getRegistry();
		
		//If this is being grouped then remove the address from the multiple address's supported by this entry
		if (fGrouped) {
			DirectoryPath path = new DirectoryPath(fServiceName);
			try {
				RegistryEntry entry = client.getEntry(path);
				// Only this service's address is removed; the entry is deleted once no addresses
				// remain.
				entry.removeAddress(getAddress());

				//If there are no remaining addresses stored then remove the service entry also.
				if (entry.getAddresses().size() == 0){
					client.deleteEntry(path);
				}
			} catch (InvalidPathException e) {
				//If it didn't exist in the first place then just ignore the problem
			} catch (EntryNotFoundException e) {
				//Nothing to remove
			}
		} else {
			try {
				if (fServiceName != null){
					client.deleteEntry(new DirectoryPath(fServiceName));
				}
			} catch (InvalidPathException ipe){
				//If it wasn't there in the first place, fine.
			}
		}
	}

	public String toString() {
		// Before registration, the name prints as "null". getServiceInterface() must already be
		// initialized.
		return new StringBuffer(String.valueOf(fServiceName)) 
		.append(" (").append(getServiceInterface().getName()).append(") ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("Grouped:").append(fGrouped).toString(); //$NON-NLS-1$
	}

	/**
	 * Leading slash is dropped: "/a.IFoo" gives "/service/a.IFoo". The argument must be non-empty,
	 * since charAt(0) is read.
	 */
	private static String prependDefaultServiceContext(final String relativeServiceName){
		String serviceName = null;
		if (relativeServiceName.charAt(0) == '/'){
			serviceName = new StringBuffer("/service/") //$NON-NLS-1$
			.append(relativeServiceName.substring(1)).toString();
		} else {
			serviceName = new StringBuffer("/service/").append(relativeServiceName).toString(); //$NON-NLS-1$
		}
		return serviceName;
	}
	
	/**
	 * Example: com.x.IFoo with "hub1/printer" gives "/service/com.x.IFoo/hub1/printer"; null or ""
	 * gives "/service/com.x.IFoo".
	 */
	public static String getServiceName(Class interfaceClass, String relativeServiceName){
		String serviceName = null;
		if (relativeServiceName != null && relativeServiceName.length() != 0){
			if (relativeServiceName.charAt(0) == '/'){
				throw new IllegalArgumentException("The location should not begin with the '/' character."); //$NON-NLS-1$
			}
			serviceName = prependDefaultServiceContext(new StringBuffer(interfaceClass.getName()).append("/").append(relativeServiceName).toString()); //$NON-NLS-1$
		}
		else {
			serviceName = prependDefaultServiceContext(interfaceClass.getName());
		}
		return serviceName;
	}
}
