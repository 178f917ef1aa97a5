package com.dorratra.isengard.registry;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/** The distributed interface to the registry service
 */
public interface IRegistryService extends IMessageService
{
  /** An interface version.
   */
  public static final int kInterfaceVersion = 1;

  /** Delivers an array of path/entries which correspond to the
      given query string. */
  public abstract DirectoryPathAndEntry[] queryEntries(String queryString)
    throws ConnectionException, QuerySyntaxException;

  /** Register an ongoing query.
      @param eventFilter a string describing an event to filter on.  For instance: "+NewPost == true &amp; Subject matches \"hello\"" will match any post
      which contains a "NewPost" = true property and which has a "Subject" property which starts with "hello".  If the eventFilter
      string is empty, all events will match.  Note that each property value is converted into a string before the match
      is tested, thus making the match being attempted actually the following match:
          Convert(Name).matches(Regex) </p>

      Following is a list of operators:  <p/>

      Multi property test (normally matches any property):
         + test be true on all properties in the path prefixed this way </p>

      Non-matching (for boolean values)<p/>
        ~ (...) will negate the boolean result of the test in the parenthesis </p>

      Comparison<p/>
        == != < <= > >= </p>

      Existence/non-existence<p/>
        exists not exists </p>

      Match substring or regex<p/>
        contains [case] matches [case] </p>

      Combinatorial query operatores <p/>
        & | ( ) </p>

      Variables<p/> Variables must start with a $ sign and are discovered and
      bound by the system, so you can't declare a variable.  Variables are bound using the Hungarian
      notation<p/> for instance: BOOL UINT32 INT32 STRING FLOAT DOUBLE
 
      <p/>
      @param notification the object which will be notified upon changes in an event
      @throws QuerySyntaxException if the query doesn't parse correctly.
      */
  
  public abstract void registerOngoingQuery(String eventFilter, AQueryNotification notification)
    throws ConnectionException, QuerySyntaxException, EndpointNotFoundException;
  
  /** Adds an entry to the registry at the location specified by "path".  A path separator is &quot;/&quot;.
   *  The received RegistryEntry will have its post office field set to the calling post office.
   *  @throws ConnectionException if the connection to the daemon is lost
   *  @throws EntryAlreadyExistsException if the entry (or a parent of which) already exists. */
  public abstract void addEntry(PostOfficeSpecifier postoffice, DirectoryPath path, RegistryEntry entryToAdd)
    throws ConnectionException, EntryAlreadyExistsException;
  
  /** Gets an entry from the registry at the specified path.  A path separator is &quot;/&quot;.
   *  @throws InvalidPathException if the path is formed incorrectly
   *  @throws EntryNotFoundException if any node of the path was not found.
   *  @throws ConnectionException if the connection to the daemon is lost */
  public abstract RegistryEntry getEntry(DirectoryPath path)
    throws ConnectionException, InvalidPathException, EntryNotFoundException;
  
  /** Delete an entry & all its subdirectories from the registry.  A path separator is &quot;/&quot;.
   *  @throws InvalidPathException if the path is formed incorrectly
   *  @throws ConnectionException if the connection to the daemon is lost */
  public abstract void deleteEntry(DirectoryPath path)
    throws ConnectionException, InvalidPathException;
  
  /** Get the direct subdirectories's names of a path.  A path separator is &quot;/&quot;.
   *  @throws InvalidPathException if the path is formed incorrectly
   *  @throws ConnectionException if the connection to the daemon is lost */
  public abstract String[] getSubDirectories(DirectoryPath path)
    throws ConnectionException, InvalidPathException;
  
}
