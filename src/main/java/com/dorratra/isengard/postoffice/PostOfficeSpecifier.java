/*
 * Identifies a post office by its hub name and post office name, and caches a dotted full name and
 * a hash code derived from them. Both derived values are built in the two-name constructor and
 * rebuilt in readExternal, so equals, hashCode and toString agree however the object was made. The
 * serialized form holds only the two names, written as UTF strings.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PostOfficeSpecifier implements Externalizable, IIsengardCachedData
{
    private static final long serialVersionUID = -363369970730854542L;
    
    private String fHubName;
	private String fPostOfficeName; 
    
    /**
     * Derived from the two names and never written to the stream, so any code that sets the names
     * must recompute both.
     */
    private String fFullPostOfficeName;
    private int fHashCode;

    /**
     * Public no-argument constructor needed by Externalizable; all fields stay null or zero until
     * readExternal fills them.
     */
    public PostOfficeSpecifier()
    {
    }
	
	public PostOfficeSpecifier(String aHubName, String aPostOfficeName)
	{
	    CheckParameter.notNull("Hub Name", aHubName);
	    CheckParameter.notNull("Post Office Name", aPostOfficeName);
	    
	    fHubName = aHubName;
		fPostOfficeName = aPostOfficeName;       
		
        fFullPostOfficeName = createFullPostOfficeName(fHubName, fPostOfficeName);
        fHashCode = calculateHashCode(fHubName, aPostOfficeName);
	}
	
    public String getFullPostOfficeName()
    {
        return fFullPostOfficeName;
    }
            
	/**
	 * @return current value of fPostOfficeName
	 */
	public String getPostOfficeName()
	{
		return fPostOfficeName;
	}
    
	/**
	 * @return current value of fHubName
	 */
	public String getHubName()
	{
		return fHubName;
	}
	
	public boolean postOfficeHubEquals(String newHub)
	{
		return getHubName().equals(newHub);	
	}
			
    public String toString()
    {
		return getFullPostOfficeName();
	}
	
	public boolean equals(Object obj)
	{
	    if(this == obj)
	    {
	        return true;
	    }
	    if (obj instanceof PostOfficeSpecifier)
	    {
	        PostOfficeSpecifier compareTo = (PostOfficeSpecifier)obj;
	        // Compares both names, the same pair the cached hash is built from, so equal
	        // specifiers always share a hash code.
	        if(compareTo.getHubName().equals(getHubName()) &&
	                compareTo.getPostOfficeName().equals(getPostOfficeName()))
	        {
	            return true;
	        }
	        
	        return false;
	    }
	    
	    return false;  
	}
	
	public int hashCode()
	{
		return fHashCode;
	}

    public void readExternal(ObjectInput aStream)
    throws IOException
    {
        CheckParameter.notNull("Input Stream", aStream);
        
        // Read order must match writeExternal: hub name first, then post office name.
        fHubName = aStream.readUTF();
        fPostOfficeName = aStream.readUTF();
        fFullPostOfficeName = createFullPostOfficeName(fHubName, fPostOfficeName);
        fHashCode = calculateHashCode(fHubName, fPostOfficeName);
    }
    
    public void writeExternal(ObjectOutput aStream)
    throws IOException
    {
        aStream.writeUTF(getHubName());
        aStream.writeUTF(getPostOfficeName());
    }
    
    private String createFullPostOfficeName(String aHubName, String aPostOfficeName)
    {
        // Hub "east" and post office "mail" give "east.mail".
        return aHubName + '.' + aPostOfficeName;
    }
    
    private int calculateHashCode(String aHubName, String aPostOfficeName)
    {
        // Expands to 23273 + 37 * hubHash + poHash in wrapping int arithmetic.
        int result = 17;
        
        result = 37 * result + aHubName.hashCode();
        result = 37 * result + aPostOfficeName.hashCode();
        
        return result;
    }
}
