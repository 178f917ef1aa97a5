package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * A basic class for registered message sinks.
 * <p>
 */
public class RegisteredMessageSink  extends MessageSink
	{
	/*
	 * The name of the registered service.
	 */
	private final String fServiceName;

	/*
	 *  public constructor that takes info to pass to
	 *  the attach to server call, plus a path to
	 *  register on.
	 */
	public RegisteredMessageSink( PostOffice po, Class sinkInterface, String serviceName, ISinkNotification controlChannel )
		throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
		{
		super( po, sinkInterface, controlChannel );
		// For interface com.x.IFoo and serviceName "a", this gives "/sink/com.x.IFoo/a".
		fServiceName = "/sink/" + sinkInterface.getName() + "/" + serviceName;
		registerService();
		}

	/*
	 *  public constructor that takes info to pass to
	 *  the attach to server call.
	 */
	public RegisteredMessageSink( PostOffice po, Class sinkInterface, ISinkNotification controlChannel )
		throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
		{
		super( po, sinkInterface, controlChannel );
		// Without a service name, two sinks for the same interface use the same path, and the
		// second one's addEntry may throw EntryAlreadyExistsException.
		fServiceName = "/sink/" + sinkInterface.getName();
		registerService();
		}

	/*
	 *  public constructor that takes info to pass to
	 *  the attach to server call.
	 */
	public RegisteredMessageSink( PostOffice po, Class sinkInterface )
		throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException
		{
		super(po, sinkInterface);
		fServiceName = "/sink/" + sinkInterface.getName();
		registerService();
		}

	/*
	 * Helper method that does the registering.
	 */
	private void registerService()
		throws EntryAlreadyExistsException, InvalidPathException, ConnectionException
		{
		RegistryEntry entry = new RegistryEntry();
		IRegistryService client = getPostOffice().getRegistry();

		// The entry holds the service address, not the data mailbox; publishers get the data
		// address from startPublishing.
		entry.setAddress(getAddress());
		entry.setProperty("Interface", getSinkClass().getName() );

		// The entry is placed under the post office of this sink's own address.
		client.addEntry(getAddress().getPostOffice(),new DirectoryPath(fServiceName),entry);
		}

	public void close()
		{
		// The sink is removed from the registry before the sink itself is closed.
		unregisterService();
		super.close();
		}
	
	/*
	 * Helper method that removes the service from the registry.
	 */
	private void unregisterService()
		{
		// Registry failures are ignored, so close never fails at this step.
		try
			{
			IRegistryService client = getPostOffice().getRegistry();
			client.deleteEntry(new DirectoryPath(fServiceName));
			}
		catch( InvalidPathException e )
			{
			// we de not care as we are being shutdown
			}
		catch( ConnectionException e )
			{
			// we do not care
			}
		}
	
	public String toString()
		{
		return fServiceName + " (" + getSinkClass().getName() +")";
		}
	}
