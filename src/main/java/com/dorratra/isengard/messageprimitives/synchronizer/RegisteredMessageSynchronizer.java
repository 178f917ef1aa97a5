/*
 * Adds registry publication to the synchronizer. On construction it enters the object's address in
 * the post office registry under "/stream" followed by the given name. If that fails, the
 * already-built sink and publisher are closed and the exception is rethrown. On close it deletes
 * the entry first, ignoring registry errors, and then closes the base.
 */
package com.dorratra.isengard.messageprimitives.synchronizer;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

public class RegisteredMessageSynchronizer extends MessageSynchronizer {


	private final String fServiceName;
	
	public RegisteredMessageSynchronizer(PostOffice po, Class interfaceClass, String name) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
		super(po, interfaceClass);
		// The name is appended with no separator: "/prices" gives "/stream/prices", while "prices"
		// gives "/streamprices".
		fServiceName = new StringBuffer("/stream").append(name).toString();
		try {
			registerService();
		}
		catch (EntryAlreadyExistsException | ConnectionException e) {
			// Calls the base close, not this class's close, so there is no attempt to unregister
			// an entry that was never added.
			super.close();
			throw e;
		}
	}
	
    public void close()	{
    	unregisterService();		
    	super.close();
    }	
    
	private void registerService() throws EntryAlreadyExistsException, ConnectionException {
		IRegistryService client = getPostOffice().getRegistry();
		RegistryEntry entry = new RegistryEntry();
		// The registered address is the one from getAddress, not the sink address that
		// subscriptions are answered with.
		entry.setAddress( getAddress() );
		client.addEntry( getPostOffice().getSpecifier(), new DirectoryPath(fServiceName), entry );
	}
	
	/**
	 * Path and connection errors are swallowed, so close always goes on to super.close.
	 */
	private void unregisterService() {
		try	{
			IRegistryService client = getPostOffice().getRegistry();
			client.deleteEntry( new DirectoryPath(fServiceName) );
		}
		catch (InvalidPathException e)	{
		}
		catch (ConnectionException e)	{
		}
	}
}
