// Stand-in for the product's server hub (not in this tree): its registry service.
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.IQueriable;
import com.dorratra.isengard.ongoingquery.QueryServiceManager;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The registry the server hub announces to its clients: the hub's local
 * registry tree, queries as regular expressions over entry paths, ongoing
 * queries through a QueryServiceManager. Entries go when the post office that
 * added them goes.
 */
public class StandInRegistry implements IRegistryService, IPostOfficeNotification
{
	private final IRegistryServiceLocal fTree;
	private final QueryServiceManager fQueries;
	private final StandInStreamSubscriptions fStreamSubscriptions;

	//The entries by path, in the order they were added.
	private final Map fEntries = new LinkedHashMap();

	public StandInRegistry(PostOffice po, StandInStreamSubscriptions streamSubscriptions)
	{
		fTree = po.getPostOfficeHub().getLocalRegistry();
		fQueries = new QueryServiceManager(po);
		fStreamSubscriptions = streamSubscriptions;
	}

	public synchronized DirectoryPathAndEntry[] queryEntries(String queryString) throws QuerySyntaxException
	{
		Collection matches = match(compile(queryString), fEntries.values().toArray());
		return (DirectoryPathAndEntry[]) matches.toArray(new DirectoryPathAndEntry[matches.size()]);
	}

	public synchronized void registerOngoingQuery(String eventFilter, AQueryNotification notification) throws QuerySyntaxException, EndpointNotFoundException
	{
		final Pattern pattern = compile(eventFilter);
		fQueries.addOngoingQuery(new IQueriable()
		{
			public Collection matchState()
			{
				return match(pattern, fEntries.values().toArray());
			}

			public Collection matchAddedState(Object[] stateData)
			{
				return match(pattern, stateData);
			}

			public Collection matchChangedState(Object[] stateData)
			{
				return match(pattern, stateData);
			}

			public Collection matchRemovedState(Object[] stateData)
			{
				return match(pattern, stateData);
			}
		}, notification);
	}

	public synchronized void addEntry(PostOfficeSpecifier postoffice, DirectoryPath path, RegistryEntry entryToAdd) throws EntryAlreadyExistsException
	{
		entryToAdd.setPostOffice(postoffice);
		fTree.addEntry(path, entryToAdd);
		DirectoryPathAndEntry added = new DirectoryPathAndEntry(path, entryToAdd);
		fEntries.put(path.getPathString(), added);
		fQueries.stateAdded(new Object[] { added });
		fStreamSubscriptions.streamAdded(path.getPathString(), entryToAdd);
	}

	public synchronized RegistryEntry getEntry(DirectoryPath path) throws InvalidPathException, EntryNotFoundException
	{
		return fTree.getEntry(path);
	}

	public synchronized void deleteEntry(DirectoryPath path) throws InvalidPathException
	{
		fTree.deleteEntry(path);
		DirectoryPathAndEntry removed = (DirectoryPathAndEntry) fEntries.remove(path.getPathString());
		if (removed != null)
		{
			fQueries.stateRemoved(new Object[] { removed });
			fStreamSubscriptions.streamRemoved(path.getPathString(), (RegistryEntry) removed.getEntry());
		}
	}

	public synchronized String[] getSubDirectories(DirectoryPath path) throws InvalidPathException
	{
		return fTree.getSubDirectories(path);
	}

	public void postOfficeAdded(PostOfficeSpecifier specifier)
	{
	}

	public synchronized void postOfficeRemoved(PostOfficeSpecifier specifier)
	{
		Object[] entries = fEntries.values().toArray();
		for (int i = 0; i < entries.length; i++)
		{
			DirectoryPathAndEntry entry = (DirectoryPathAndEntry) entries[i];
			if (specifier.equals(((RegistryEntry) entry.getEntry()).getPostOffice()))
			{
				try
				{
					deleteEntry(entry.getPath());
				}
				catch (InvalidPathException e)
				{
				}
			}
		}
	}

	private static Pattern compile(String regex) throws QuerySyntaxException
	{
		try
		{
			return Pattern.compile(regex);
		}
		catch (PatternSyntaxException e)
		{
			throw new QuerySyntaxException(e.getMessage());
		}
	}

	private static Collection match(Pattern pattern, Object[] pathsAndEntries)
	{
		List matches = new ArrayList();
		for (int i = 0; i < pathsAndEntries.length; i++)
		{
			DirectoryPathAndEntry candidate = (DirectoryPathAndEntry) pathsAndEntries[i];
			if (pattern.matcher(candidate.getPath().getPathString()).matches())
			{
				matches.add(candidate);
			}
		}
		return matches;
	}
}
