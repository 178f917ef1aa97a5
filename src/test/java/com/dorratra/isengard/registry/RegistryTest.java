/*
 * Tests the registry as seen from two client hubs. Entries with a color property are added through
 * post office fA, then read, listed, queried by regular expression and deleted through fB. A
 * cloned registry on hub B serves the entries already present and picks up ones added later.
 */
package com.dorratra.isengard.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.isengard.ATwoClientHubTest;
import com.dorratra.isengard.postofficehub.ClonedRegistry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Entries written from hub A, read from hub B.
 */
public class RegistryTest extends ATwoClientHubTest
{
	public RegistryTest()
	{
		super("Agent");
	}

	/**
	 * Adds one entry at path under fA's specifier; a path that already holds an entry throws
	 * EntryAlreadyExistsException.
	 */
	private void add(String path, String color) throws Exception
	{
		RegistryEntry entry = new RegistryEntry();
		entry.setProperty("color", color);
		fA.getRegistry().addEntry(fA.getSpecifier(), new DirectoryPath(path), entry);
	}

	@Test
	public void entriesAddedByOneClientAreSeenQueriedAndDeletedByAnother() throws Exception
	{
		add("/test/fruit/apple", "red");
		add("/test/fruit/plum", "blue");
		add("/test/tree/oak", "green");
		try
		{
			add("/test/fruit/apple", "green");
			fail();
		}
		catch (EntryAlreadyExistsException e)
		{
		}

		IRegistryService registry = fB.getRegistry();
		assertEquals("red", registry.getEntry(new DirectoryPath("/test/fruit/apple")).getProperty("color"));
		// Compared as sets, so the order is not checked; the result holds exactly the two direct
		// subdirectories, not the entries below them.
		assertEquals(new HashSet(Arrays.asList(new String[] { "/test/fruit", "/test/tree" })), new HashSet(Arrays.asList(registry.getSubDirectories(new DirectoryPath("/test")))));
		// The pattern is a regular expression; two of the three entries match, and plum is
		// expected second, after apple.
		DirectoryPathAndEntry[] fruits = registry.queryEntries("/test/fruit/.*");
		assertEquals(2, fruits.length);
		assertEquals("/test/fruit/plum", fruits[1].getPath().getPathString());

		registry.deleteEntry(new DirectoryPath("/test/fruit/apple"));
		try
		{
			registry.getEntry(new DirectoryPath("/test/fruit/apple"));
			fail();
		}
		catch (InvalidPathException e)
		{
		}
	}

	@Test
	public void aClonedRegistryServesEntriesAndSeesLaterAdditions() throws Exception
	{
		add("/test/fruit/apple", "red");
		// From here fB.getRegistry returns the clone, already holding apple.
		fHubB.createClonedRegistry();
		IRegistryService clone = fB.getRegistry();
		assertTrue(clone instanceof ClonedRegistry);
		assertEquals("red", clone.getEntry(new DirectoryPath("/test/fruit/apple")).getProperty("color"));

		// plum is added after cloning, and the clone must serve it without being rebuilt.
		add("/test/fruit/plum", "blue");
		assertEquals("blue", clone.getEntry(new DirectoryPath("/test/fruit/plum")).getProperty("color"));
	}
}
