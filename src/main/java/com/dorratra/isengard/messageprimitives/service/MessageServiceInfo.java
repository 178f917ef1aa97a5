package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class MessageServiceInfo implements IConstructorExternalizable {
	private final String fServiceName;
	private final Map fProperties;
	private final Address fAddress;

	public MessageServiceInfo(Address address, String serviceName, Map properties){
		fAddress = address;
		fServiceName = serviceName;
		fProperties = properties;
	}
	
	/**
	 * Reads the fields in the same order writeExternal writes them: address, name, then
	 * properties. Changing one side alone breaks the stream.
	 */
	public MessageServiceInfo(ObjectInput in) throws ClassNotFoundException, IOException{
		fAddress = (Address)in.readObject();
		fServiceName = in.readUTF();
		fProperties = (Map)in.readObject();
	}
	
	public String getServiceName(){
		return fServiceName;
	}
	
	public Address getServiceAddress(){
		return fAddress;		
	}

	/**
	 * This is used to get the service class at a later date. The class typically already exists in the class loader
	 * but if we were to remote this then the onus is one the class loader to discover the class. 
	 * 
	 * @return the class named by the "Interface" property
	 */
	public Class getServiceClass() 
		throws ClassNotFoundException {
		return Class.forName((String)fProperties.get("Interface")); //$NON-NLS-1$
	}

	public Map getProperties(){
		return fProperties;
	} 
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fAddress);
		// writeUTF caps the encoded name at 65535 bytes and throws on anything longer.
		out.writeUTF(fServiceName);
		out.writeObject(fProperties);
	}
	
	public String toString(){
		return new StringBuffer("Service=").append(fServiceName).append(", ").append(fAddress).append(", Properties=").append(fProperties).toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Only the name may be null here. Properties and address are dereferenced directly, so both
	 * must be non-null.
	 */
	public boolean equals(Object o){
		if (this == o){
			return true;
		} else if (o instanceof MessageServiceInfo){
			MessageServiceInfo compareTo = (MessageServiceInfo)o;
			if (fServiceName == null ? compareTo.fServiceName != null : !fServiceName.equals(compareTo.fServiceName)){
				return false;

			} else if (!fProperties.equals(compareTo.fProperties)){
				return false;
			
			} else if (!fAddress.equals(compareTo.fAddress)){
				return false;
			}
		} else {
			return false;				
		}
		return true;
	}
	
	/**
	 * Hashes only the name, which equal instances always share, so it stays consistent with
	 * equals.
	 */
	public int hashCode(){
		return fServiceName.hashCode();
	}
}
