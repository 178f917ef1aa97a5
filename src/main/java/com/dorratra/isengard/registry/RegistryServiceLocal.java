/*
 * Keeps registry entries in a tree of DirectoryTreeNode rooted at an unnamed node, and answers
 * each call by tokenizing the given path and handing the tokenizer to the root. Every public
 * method is synchronized on the instance, so tree reads and changes never overlap.
 */
package com.dorratra.isengard.registry;

import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.DirectoryPathTokenizer;
import com.dorratra.isengard.util.tree.DirectoryTreeNode;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.Iterator;
import java.util.LinkedList;

/** Local implementation of the registry service.
 */
public class RegistryServiceLocal implements IRegistryServiceLocal
{

  public RegistryServiceLocal()
  { fTreeRoot = new DirectoryTreeNode(null, "", null); }

  public synchronized void addEntry(DirectoryPath path, RegistryEntry entryToAdd)
    throws EntryAlreadyExistsException
  {
    DirectoryPathTokenizer tokenizer = new DirectoryPathTokenizer(path);

    // The root walks the tokens itself; an entry already present at the path surfaces as the
    // EntryAlreadyExistsException declared here.
    fTreeRoot.addIfNotExists(tokenizer, entryToAdd);  
  }
  
  public synchronized void deleteEntry(DirectoryPath path)
  throws InvalidPathException
  {
    DirectoryPathTokenizer tokenizer = new DirectoryPathTokenizer(path);
    fTreeRoot.deleteEntry(tokenizer);
  }
  
  public synchronized RegistryEntry getEntry(DirectoryPath path)
  throws InvalidPathException, EntryNotFoundException
  {
    DirectoryPathTokenizer tokenizer = new DirectoryPathTokenizer(path);
    // The cast holds as long as addEntry, which only accepts RegistryEntry, is the way entries
    // enter the tree.
    return (RegistryEntry)fTreeRoot.getEntry(tokenizer);
  }

  public synchronized String[] getSubDirectories(DirectoryPath path)
  throws InvalidPathException
  {
    DirectoryPathTokenizer tokenizer = new DirectoryPathTokenizer(path);
    LinkedList names = new LinkedList();

    // Each item is a DirectoryPathAndEntry of which only the path string is kept, so a path with
    // no children gives an empty array.
    Iterator i = fTreeRoot.getSubDirectoryIterator(tokenizer);
    while (i.hasNext())
    {
      DirectoryPathAndEntry p = (DirectoryPathAndEntry) i.next();
      names.add(p.getPath().getPathString());
    }

    return (String[]) names.toArray(new String[names.size()]);
  }

  private DirectoryTreeNode fTreeRoot;

}
