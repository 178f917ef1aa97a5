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
    DirectoryPathTokenizer path2 = new DirectoryPathTokenizer(path);

    fTreeRoot.addIfNotExists(path2, entryToAdd);  
  }
  
  public synchronized void deleteEntry(DirectoryPath path)
  throws InvalidPathException
  {
    DirectoryPathTokenizer path2 = new DirectoryPathTokenizer(path);
    fTreeRoot.deleteEntry(path2);
  }
  
  public synchronized RegistryEntry getEntry(DirectoryPath path)
  throws InvalidPathException, EntryNotFoundException
  {
    DirectoryPathTokenizer path2 = new DirectoryPathTokenizer(path);
    return (RegistryEntry)fTreeRoot.getEntry(path2);
  }

  public synchronized String[] getSubDirectories(DirectoryPath path)
  throws InvalidPathException
  {
    DirectoryPathTokenizer path2 = new DirectoryPathTokenizer(path);
    LinkedList l = new LinkedList();

    Iterator i = fTreeRoot.getSubDirectoryIterator(path2);
    while (i.hasNext())
    {
      DirectoryPathAndEntry p = (DirectoryPathAndEntry) i.next();
      l.add(p.getPath().getPathString());
    }

    return (String[]) l.toArray(new String[l.size()]);
  }

  private DirectoryTreeNode fTreeRoot;

}
