/*
 * Tests that addIfNotExists still stores its entry when the branch node was added by someone else
 * between the lookup and the add. The anonymous root first adds a rival node with the same name,
 * so the real addChild meets an existing node. The entry must still be found at /service/greeter.
 */
package com.dorratra.isengard.util.tree;

import static org.junit.Assert.assertSame;

import com.dorratra.isengard.registry.RegistryEntry;

import org.junit.Test;

public class DirectoryTreeNodeTest
{
	@Test
	public void anEntryWhoseBranchAnotherThreadAddedFirstLandsInTheTree() throws Exception
	{
		DirectoryTreeNode root = new DirectoryTreeNode(null, "", null)
		{
			public void addChild(DirectoryTreeNode node) throws NodeAlreadyExistsException
			{
				// another thread adds the same branch between the lookup and this add
				super.addChild(new DirectoryTreeNode(this, node.getName(), null));
				super.addChild(node);
			}
		};
		RegistryEntry entry = new RegistryEntry();
		root.addIfNotExists(new DirectoryPathTokenizer("/service/greeter"), entry);
		assertSame(entry, root.getEntry(new DirectoryPathTokenizer("/service/greeter")));
	}
}
