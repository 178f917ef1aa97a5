/*
 * Holds a registry entry as one property map plus a creation time, keeping its addresses as a Set
 * stored in that same map under the "Address" key. Serialization writes only the time and the map,
 * so the post office set by setPostOffice is not carried across and reads back as null.
 */
package com.dorratra.isengard.registry;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.tree.DirectoryEntry;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** An entry container which contains all of its properties
 */

public final class RegistryEntry implements DirectoryEntry
{
  private static final long serialVersionUID = 6906048295966804055L;

  public RegistryEntry()
  {
    // Seeding the address set here lets getAddresses, addAddress, removeAddress and setAddress
    // assume the "Address" key always holds a Set.
    Set s = new HashSet();
    fMap.put(kAddressName, s);
  }

  /** Direct access to all the entry's addresses */
  public Set getAddresses()
  {
    return (Set) fMap.get(kAddressName);
  }

  /** add an address to the set */
  public void addAddress(Address a)
  { getAddresses().add(a); }
  
  public void removeAddress(Address a)
  {  getAddresses().remove(a); }
  
  public void setAddress(Address a)
  {
    Set s = getAddresses();
    s.clear();
    s.add(a);
  }
  
  /**
   * Storing under "Address" replaces the address set, and a non-Set value there makes getAddresses
   * throw ClassCastException.
   */
  public void setProperty(String name, Object o)
  {
    fMap.put(name, o);
  }

  public void setProperties(Map m)
  { fMap.putAll(m); }

  public Map getProperties()
  { return fMap; }

  public void setCreationTime(int creationTimeMicros)
  { fCreationTime = creationTimeMicros; }

  public int getCreationTime()
  { return fCreationTime; }

  /** assumes there's only one address, 
      and returns it. If there's more than one or
      none, this returns `null'.
   */
  public Address getAddress()
  {
    final Set s = getAddresses();
    final int size = s.size();
    if (size == 1)
      return (Address) s.iterator().next();
    else
      return null;
  }
  
  public Object getProperty(String name)
  {
    return fMap.get(name);
  }
  
  public void setPostOffice(PostOfficeSpecifier po)
  { fPostOffice = po; }
  
  public PostOfficeSpecifier getPostOffice()
  { return fPostOffice; }
  
  /**
   * Keys are cast to String, so a non-String key added through setProperties would throw here; the
   * order of the pairs follows the HashMap and is not fixed.
   */
  public String toString()
  {
    String s="";
    Iterator i = fMap.keySet().iterator();
    while (i.hasNext())
    {
      String name = (String)i.next();
      Object value = fMap.get(name);
      s += "{" + name + ": " + value + "}";      
    }
    
    return s;
  }
  
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(fCreationTime);
    out.writeObject(fMap);
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    fCreationTime = in.readInt();
    // The address set arrives inside the map, so nothing needs reseeding; the read order must
    // mirror writeExternal, the int first and then the map.
    fMap = (HashMap)in.readObject();
  }
  
  private static final String kAddressName  = "Address";

  private HashMap fMap = new HashMap();
  private int fCreationTime;

  private transient PostOfficeSpecifier fPostOffice;
}
