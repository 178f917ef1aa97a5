/*
 * Registry service published on a post office that forwards calls to a remote registry while
 * keeping a local cache of entries. The constructor registers this object as the service, gets a
 * proxy to the remote registry, and then registers an ongoing query whose notifications fill the
 * cache. getEntry answers from the cache first. Once setRealRegistryTransportDown is called, any
 * call that reaches the remote proxy throws ConnectionException instead.
 */
package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ClonedRegistry extends MessageService implements IRegistryService
{

	private IRegistryService fRegistry;

	/**
	 * Maps a path string from getPathString to its RegistryEntry. It is shared with RegistryClone
	 * and guarded by synchronizing on the map itself, because both notification callbacks and
	 * service calls touch it.
	 */
	private HashMap fRegistryCache;

	/**
	 * Set once the transport to the real { @link IRegistryService} is down.
	 */
	private volatile boolean fRealRegistryTransportDown = false;

	/**
	 * Built once so that every refused call reuses the same text naming the remote address.
	 */
	private final String fRealRegistryTransportDownMessage;

	public ClonedRegistry( PostOffice po, Address realRegistry )
			throws MailboxInUseException, ConnectionException
	{
		super( po, 1 );

		try
		{
			initialize( IRegistryService.class, this );
		}
		catch( InvalidIsengardInterface uee )
		{
			throw new UnexpectedExceptionError( uee );
		}

		fRealRegistryTransportDownMessage = MessageFormat
				.format(
						"Tranport for the registry service at address: {0} is down",
						realRegistry );

		fRegistry = (IRegistryService)MessageServiceFactory.getService( po,
				IRegistryService.class, realRegistry );

		// The map must exist before cloneRegistry runs, because RegistryClone synchronizes on it
		// and writes query results into it.
		fRegistryCache = new HashMap();
		cloneRegistry();

		allowAllGroupsToAccess();
	}

	private void cloneRegistry() throws ConnectionException
	{
		RegistryClone clone = new RegistryClone( getPostOffice(),
				fRegistryCache );
		try
		{
			// Registers the clone for the query ".*". Its callbacks add, replace and remove cache
			// entries keyed by path string.
			fRegistry.registerOngoingQuery( ".*", clone );
		}
		catch( Exception qse )
		{
			clone.close();
			close();
			throw new ConnectionException( qse );
		}
	}

	public DirectoryPathAndEntry[] queryEntries( String query )
			throws ConnectionException, QuerySyntaxException
	{
		if( !fRealRegistryTransportDown )
		{
			return fRegistry.queryEntries( query );
		}
		else
		{
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	public void registerOngoingQuery( String query,
			AQueryNotification notification ) throws ConnectionException,
			QuerySyntaxException, EndpointNotFoundException
	{
		if( !fRealRegistryTransportDown )
		{
			fRegistry.registerOngoingQuery( query, notification );
		}
		else
		{
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	public void addEntry( PostOfficeSpecifier owner, DirectoryPath path,
			RegistryEntry entry ) throws ConnectionException,
			EntryAlreadyExistsException
	{
		if( !fRealRegistryTransportDown )
		{
			fRegistry.addEntry( owner, path, entry );
		}
		else
		{
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	public RegistryEntry getEntry( DirectoryPath path )
			throws ConnectionException, InvalidPathException,
			EntryNotFoundException

	{
		// A cache hit returns without contacting the remote registry, even after the transport is
		// marked down. A miss falls through to the remote call or the down check.
		synchronized( fRegistryCache )
		{
			RegistryEntry entry = (RegistryEntry)fRegistryCache
					.get( path.getPathString() );
			if( entry != null ) return entry;
		}

		if( !fRealRegistryTransportDown )
		{
			return fRegistry.getEntry( path );
		}
		else
		{
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	public void deleteEntry( DirectoryPath path ) throws ConnectionException,
			InvalidPathException
	{
		// The entry leaves the cache before the down check, so even a refused delete leaves the
		// path uncached.
		synchronized( fRegistryCache )
		{
			fRegistryCache.remove( path.getPathString() );
		}

		if( !fRealRegistryTransportDown )
		{
			fRegistry.deleteEntry( path );
		}
		else
		{
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	public String[] getSubDirectories( DirectoryPath path )
			throws ConnectionException, InvalidPathException
	{
		if( !fRealRegistryTransportDown )
		{
			return fRegistry.getSubDirectories( path );
		}
		else
		{
			throw new ConnectionException( fRealRegistryTransportDownMessage );
		}
	}

	/**
	 * This is a one-way switch with no reset. Because the flag is volatile, other threads calling
	 * the service methods see the change.
	 */
	public void setRealRegistryTransportDown()
	{
		fRealRegistryTransportDown = true;
	}

	/**
	 * Receives the ongoing query results and applies them to the cache map it shares with the
	 * enclosing service.
	 */
	private static class RegistryClone extends AQueryNotification
	{
		private static final long serialVersionUID = -8217805732943434375L;

		private HashMap fRegistryCache;

		public RegistryClone()
		{
			super();
		}

		public RegistryClone( PostOffice po, HashMap registryCache )
		{
			super( po );
			fRegistryCache = registryCache;
		}

		public void dataAdded( Collection dataset ) throws ConnectionException
		{
			synchronized( fRegistryCache )
			{
				Iterator i = dataset.iterator();
				while( i.hasNext() )
				{
					DirectoryPathAndEntry entry = (DirectoryPathAndEntry)i
							.next();
					String path = entry.getPath().getPathString();
					fRegistryCache.put( path, entry.getEntry() );
				}
			}
		}

		/**
		 * A changed entry is stored exactly like an added one, replacing the previous value for
		 * that path.
		 */
		public void dataChanged( Collection dataset ) throws ConnectionException
		{
			dataAdded( dataset );
		}

		public void dataRemoved( Collection dataset )
				throws ConnectionException
		{
			synchronized( fRegistryCache )
			{
				Iterator i = dataset.iterator();
				while( i.hasNext() )
				{
					DirectoryPathAndEntry entry = (DirectoryPathAndEntry)i
							.next();
					String path = entry.getPath().getPathString();
					// Removal is keyed by path string alone; the entry value in the dataset is not
					// used.
					fRegistryCache.remove( path );
				}
			}
		}

		/**
		 * Neither the end of the initial matches nor a reported exception changes the cache.
		 */
		public void initialMatchesFinished() throws ConnectionException
		{}

		public void noticeException( Exception e ) throws ConnectionException
		{}

	}
}
