package com.dorratra.isengard.registry;

import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/** Local interface for the registry service.
 */
public interface IRegistryServiceLocal
{
  /** Adds an entry to the specified path.  A path separator is "/".
   *  @throws EntryAlreadyExistsException if the entry already exists
   */
  abstract public void addEntry(DirectoryPath path, RegistryEntry entryToAdd)
  throws EntryAlreadyExistsException;

  /** Gets an entry from the specified path.
      @throws InvalidPathException if there are errors in the path number of slashes, for instance.
      @throws EntryNotFoundException if no entry was found at the specified location */
  abstract public RegistryEntry getEntry(DirectoryPath path)
  throws InvalidPathException, EntryNotFoundException;

  /** Delete an entry & all its children recursively. 
      @throws InvalidPathException if there are errors in the path number of slashes, for instance. */  
  abstract public void deleteEntry(DirectoryPath path)
  throws InvalidPathException;

  /** Get the direct subdirectories of a path (an array of names)
      @throws InvalidPathException if the path is formed incorrectly.
  */
  public String[] getSubDirectories(DirectoryPath path)
  throws InvalidPathException;

}
