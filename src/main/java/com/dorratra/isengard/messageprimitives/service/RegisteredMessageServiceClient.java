package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;
import java.util.Set;

/**
 * Resolves the service address from the registry once, at construction.
 */
class RegisteredMessageServiceClient extends MessageServiceClient {
	
	public RegisteredMessageServiceClient(PostOffice po, Class interfaceClass, String relativeServiceName) 
		throws EntryNotFoundException, ConnectionException, IllegalServiceAccessException{
		// Starts with no address; it is replaced once the registry entry has been read.
		super(po, interfaceClass, null);
		
		IRegistryService client = po.getRegistry();	

		String absoluteServiceName;
		if (relativeServiceName != null && relativeServiceName.length() != 0) {
			Assertion.wilyAssert(relativeServiceName.charAt(0) != '/');
			absoluteServiceName = new StringBuffer("/service/").append(interfaceClass.getName()).append("/").append(relativeServiceName).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			absoluteServiceName = new StringBuffer("/service/").append(interfaceClass.getName()).toString(); //$NON-NLS-1$
		}

		
		//Fetch the address.
		RegistryEntry entry; 
		try {
			entry = client.getEntry(new DirectoryPath(absoluteServiceName));
		} catch (InvalidPathException ipe){
			// A malformed path is reported the same way as a missing entry, naming the same path.
			throw new EntryNotFoundException(ipe.getPath());
		}

		//Save the new addreess in place.
		super.setServiceAddress(selectAddress(entry));
	}
	
	/**
	 * Choose which address we should use.
	 * 
	 * @param entry
	 * @return the address in the same post office, else the last one in the same hub, else the first one
	 */
	protected Address selectAddress(RegistryEntry entry){
		//If theres only one return it.
		Set addreses = entry.getAddresses();
		Address bestmatch = null;
		Iterator it = addreses.iterator();
		// The entry must hold at least one address, or next() throws. The order follows the Set's
		// iteration order.
		bestmatch = (Address) it.next();
		// Stops as soon as the current best is in this client's own post office.
		while (it.hasNext() && !bestmatch.getPostOffice().equals(getAddress().getPostOffice())){
			Address address = (Address) it.next();
			if ( address.getPostOffice().equals(getAddress().getPostOffice())){
				//yes we have the same post office, use it
				bestmatch = address;
				break;
			} else if (address.getPostOffice().postOfficeHubEquals(getAddress().getPostOffice().getHubName())){
				//if the address's hubname is the same as the interfaces hubname then prefer it
				bestmatch = address;
				// Keeps scanning, because an address in the same post office may still follow.
				// Example: [other, sameHub1, sameHub2] picks sameHub2; [other, samePO, sameHub]
				// picks samePO.
				continue;
			}
		}
		return bestmatch;		
	}
}
