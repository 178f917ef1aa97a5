package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * This class is used to get a client instance of a message service. The client is returned as
 * a proxied interface that implements the remote one.
 * 
 */
public final class MessageServiceFactory {

	private static final char kRootPath = '/'; 

	private MessageServiceFactory() {
	}
	
	/**
	 * This method will return an interface based on the passed in interfaceclass.
	 * This is only valid is the users classpath has a jar with the definition files initialized with the interfaceClass.
	 * Also the users policy file must allow access to the service. The policy file should have ENTRY_PERMISSION Action settings
	 * that allow access to the messageService 
	 * 
	 * This is a wrapping method for getInterface(PostOffice, interfaceClass, (String) null)
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service  
	 * @return a reference to the interface requested containing a proxied client.
	 */
	public static final Object getInterface(PostOffice po, Class interfaceClass) throws ConnectionException, IllegalServiceAccessException {		
		// A null id selects the default entry, registered under "/service/<interface class name>".
		return getInterface(po, interfaceClass, (String) null);
	}
	/**
	 * This method is a wrapper for getService(po, interfaceClass, info)
	 * For more info see getService().
	 *
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @param info The address info object as retrieved by the registry service lookup method
	 * @return a reference to the interface requested containing a proxied client.
	 * @see #getService(PostOffice, Class, Address)
	 */
	public static final Object getInterface(PostOffice po, Class interfaceClass, MessageServiceInfo info) 
		throws ConnectionException, IllegalServiceAccessException {
		// No registry lookup happens here: the client is built straight from the address carried
		// by info, with the default timeout.
		return getService(po, interfaceClass, info);
	}
	
	/**
	 * This method will return an interface based on the passed in interfaceclass.
	 * This is only valid is the users classpath has a jar with the definition files initialized with the interfaceClass.
	 * Also the users policy file must allow access to the service. The policy file should have ENTRY_PERMISSION Action settings
	 * that allow access to the messageService 
	 * 
	 * Other service exceptions are rethrown as UnexpectedExceptionError.
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @param id The relative service name of the service, or null for the default one.
	 * @return a reference to the interface requested containing a proxied client.
	 */
	public static final Object getInterface(PostOffice po, Class interfaceClass, String id)
		throws ConnectionException, IllegalServiceAccessException {		
		// The IllegalAccessException clause must stay before the ServiceException clause. It turns
		// the wrapped access failure back into the declared IllegalServiceAccessException, and
		// every other ServiceException becomes an unchecked UnexpectedExceptionError.
		try {
			return internalGetServiceInterface(po, interfaceClass, id, null);			
		} catch (IllegalAccessException e) {
			throw new IllegalServiceAccessException(Messages.getString("MessageServiceFactory.IllegalServiceAccessException"), e); //$NON-NLS-1$
		} catch (ServiceException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Perform the same as getService(po, interfaceClass) but catch and rethrow as UnexpectedExceptionError
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service
	 * @return a reference to the interface requested containing a proxied client  
	 */
	public static final Object getServiceSafe(PostOffice po, Class interfaceClass){
		// Every exception is wrapped, including ConnectionException, a missing service and runtime
		// exceptions, so callers only ever see an unchecked error.
		try{
			return getService(po, interfaceClass);
		} catch (Exception e){
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * Perform the same as getService(po, interfaceClass, id) but catch and rethrow as UnexpectedExceptionError
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service
	 * @param id The relative service name of the service, or null for the default one.
	 * @return a reference to the interface requested containing a proxied client  
	 */
	public static final Object getServiceSafe(PostOffice po, Class interfaceClass, String id){
		try{
			return getService(po, interfaceClass, id);
		} catch (Exception e){
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * This method will return an interface based on the passed in interfaceclass.
	 * This is only valid is the users classpath has a jar with the definition files initialized with the interfaceClass.
	 * Also the users policy file must allow access to the service. The policy file should have ENTRY_PERMISSION Action settings
	 * that allow access to the messageService 
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @return an interface that may be called as if it were the actual service it represents
	 * @throws ConnectionException ::
	 * @throws ServiceException ::
	 */
	public static final Object getService(PostOffice po, Class interfaceClass) throws ConnectionException, ServiceException {		
		// No name and no callback leads to the -1 timeout path, so the client is built with its
		// own default timeout.
		return internalGetServiceInterface(po, interfaceClass, null, null);
	}
	
	/**
	 * This method will return an Interface based on the passed-in interfaceClass and timeout callback.
	 * 
	 * This method acts the same as {@link #getService(PostOffice, Class)} 
	 * except with a specified timeout callback.
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @param timeoutCallback the reply timeout callback
	 * @return an interface that may be called as if it were the actual service it represents
	 * @throws ConnectionException
	 * @throws ServiceException
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, IMessageReplyTimeout timeoutCallback) throws ConnectionException, ServiceException {		
		// When a callback is given, it takes precedence and no timeout value is passed to the
		// client.
		return internalGetServiceInterface(po, interfaceClass, null, timeoutCallback);
	}

	/**
	 * This method will return an Interface based on the passed-in interfaceClass and timeoutValue.
	 * The returned interface's method calls will wait to receive a response from the remote service
	 * for the specified amount of time (in milliseconds).
	 * 
	 * This method acts the same as {@link #getService(PostOffice, Class)} 
	 * except with a specified timeout value.
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @param timeoutValue timeout value which is in millisecond
	 * @return an interface that may be called as if it were the actual service it represents
	 * @throws ConnectionException ::
	 * @throws ServiceException ::
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, long timeoutValue) throws ConnectionException, ServiceException {		
		// A timeoutValue of -1 is indistinguishable from "no timeout given" and yields a client
		// built with its default timeout.
		return internalGetServiceInterface(po, interfaceClass, null, timeoutValue);
	}
	
	/**
	 * This method will return an interface based on the parameters specified.
	 * This is only valid is the users classpath has a jar with the definition files initialized with the <i>interfaceClass.<i>
	 * Also the users policy file must allow access to the service. The policy file should have ENTRY_PERMISSION Action settings
	 * that allow access to the messageService.
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard compliant class of the service 
	 * @param relativeServiceName the relative service name of the service if any.  If the service has been
	 * registered with the default relative service name make this value null
	 * @return a reference to the interface requested containing a proxied client.
	 * @throws ConnectionException ::
	 * @throws ServiceException ::
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, String relativeServiceName) throws ConnectionException, ServiceException {		
		return internalGetServiceInterface(po, interfaceClass, relativeServiceName, null);
	}
	
	/**
	 * Convenience method to get the service via a Address that was discovered.
	 * 
	 *  The client instance will be of the Type passed in.
	 *  
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The type to create a client instance of
	 * @param address The address of the host to connect to
	 * @return a reference to the interface requested containing a proxied client.
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, Address address) 
		throws IllegalServiceAccessException {
	 	// This path uses MessageServiceClient.kDefaultTimeoutValue explicitly, while registry
	 	// lookups with no timeout use the client's three-argument constructor.
	 	return getService(po, interfaceClass, address, MessageServiceClient.kDefaultTimeoutValue);
	}

	/**
	 * Convenience method to get the service via a Address that was discovered.
	 * 
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The type to create a client instance of
	 * @param address The address of the host to connect to
	 * @param timeout the timeout value
	 * @return a reference to the interface requested containing a proxied client.
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, Address address, long timeout) 
	throws IllegalServiceAccessException {
	 	// address must be non-null. po is not checked here, unlike the registry path.
	 	Object invocationhandler = address.getInvocationHandler();
	 	// An address that already carries an invocation handler is returned as is, so
	 	// interfaceClass and timeout are ignored and no client is created.
	 	if (invocationhandler != null){
	 		return invocationhandler;
	 	}

	 	MessageServiceClient client = new MessageServiceClient(po, interfaceClass, address, timeout);
		return client.proxyInterface();
	}
	
	/**
	 * This method is a wrapper for getService(..serviceInfo.getServiceAddress(), ..)
	 * For more info see getService().
	 *
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @param serviceInfo The address info object as retrieved by the registry service lookup method
	 * @return a reference to the interface requested containing a proxied client.
	 * @see #getService(PostOffice, Class, Address)
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, MessageServiceInfo serviceInfo) 
	throws IllegalServiceAccessException {
		// serviceInfo must be non-null. Its address is used without a registry lookup.
		return getService(po, interfaceClass, serviceInfo.getServiceAddress());
	}

	/**
	 * This method is a wrapper for getService(..serviceInfo.getServiceAddress(), ..)
	 * For more info see getService().
	 *
	 * @param po The isengard post office to use if you cannot pass in a valid Address for one.
	 * @param interfaceClass The isengard generated interfaceclass of the service 
	 * @param serviceInfo The address info object as retrieved by the registry service lookup method
	 * @param timeout the timeout value
	 * @return a reference to the interface requested containing a proxied client.
	 * @see #getService(PostOffice, Class, Address)
	 */
	public static final Object getService(PostOffice po, Class interfaceClass, MessageServiceInfo serviceInfo, long timeout) 
	throws IllegalServiceAccessException {
		return getService(po, interfaceClass, serviceInfo.getServiceAddress(), timeout);
	}
	
	private static final Object internalGetServiceInterface(PostOffice po, Class interfaceClass, String relativeServiceName, long timoutValue) throws ConnectionException, ServiceException {
		return internalGetServiceInterface(po, interfaceClass, relativeServiceName, timoutValue  , null);
	}
	
	private static final Object internalGetServiceInterface(PostOffice po, Class interfaceClass, String relativeServiceName, IMessageReplyTimeout timeoutCallback) throws ConnectionException, ServiceException {
		// -1 is the sentinel for "no timeout value given".
		return internalGetServiceInterface(po, interfaceClass, relativeServiceName, -1, timeoutCallback);
	}
	
	/**
	 * Precedence is callback first, then an explicit timeout, then the client's default.
	 */
	private static final Object internalGetServiceInterface(PostOffice po, Class interfaceClass, String relativeServiceName, long timeoutValue, IMessageReplyTimeout timeoutCallback) throws ConnectionException, ServiceException {
		// Checked first, so a missing post office is reported as a ConnectionException instead of
		// failing inside the lookup.
		if (po == null){
			throw new ConnectionException(Messages.getString("MessageServiceFactory.NoPostOfficeSpecifiedException")); //$NON-NLS-1$
		}
		String absoluteServiceName;
		// The path must match the one the service registered under, e.g.
		// "/service/com.x.IFoo/printer". An empty name is not treated as the default here and
		// gives "/service/com.x.IFoo/".
		if (relativeServiceName != null) {
			absoluteServiceName = new StringBuffer("/service/").append(interfaceClass.getName()).append("/").append(relativeServiceName).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			absoluteServiceName = new StringBuffer("/service/").append(interfaceClass.getName()).toString(); //$NON-NLS-1$
		}

		try {
			IRegistryService regClient = po.getRegistry();
			// InvalidPathException can come from building the path or from the lookup; both are
			// reported below as a missing service.
			RegistryEntry entry = regClient.getEntry(new DirectoryPath(absoluteServiceName));
	
			//get the address.
			Address address = entry.getAddress();
			
			//If the address already carries an invocation handler, use it directly
			if ((address != null) && (address.getInvocationHandler() != null)){
				// A handler already on the address is returned directly, so the timeout arguments
				// have no effect for it.
				return address.getInvocationHandler();
			}

			// address may be null here if the entry holds none; it is passed to the client
			// unchanged.
			MessageServiceClient client = null;

			if (timeoutCallback != null) {
				client = new MessageServiceClient(po, interfaceClass, address, timeoutCallback);
			}
			else {
				if (timeoutValue != -1) {
					client = new MessageServiceClient(po, interfaceClass, address, timeoutValue);
				} else {
					client = new MessageServiceClient(po, interfaceClass, address);
				}
			}
			
			return client.proxyInterface();
		} catch (IllegalServiceAccessException e) {
			// The access failure is rewrapped to travel through the declared exceptions;
			// getInterface(po, Class, String) unwraps it again.
			throw new IllegalAccessException(Messages.getString("MessageServiceFactory.IllegalServiceAccessException"), e); //$NON-NLS-1$
		} catch (InvalidPathException e) {
			// The cause is an EntryNotFoundException naming the full path that was tried, not the
			// original path exception.
			throw new ServiceNotFoundException(Messages.getString("MessageServiceFactory.InvalidRegistryPathException"), //$NON-NLS-1$
					new EntryNotFoundException(absoluteServiceName)); 
		}catch (EntryNotFoundException e){
			throw new ServiceNotFoundException(Messages.getString("MessageServiceFactory.EntryNotFoundException"), // $NON-NLS-1$
					e); 
		}
	}
}
