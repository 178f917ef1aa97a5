package com.dorratra.isengard.util.tree;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * In order to contain the information in the same way as a Map entry, including
 * the hierarchy structure, it is required to keep the path plus the entry.
 * This class does that, and is returned from the iterators of DirectoryTreeNode.
 */
public class DirectoryPathAndEntry implements Externalizable
{
    private static final long serialVersionUID = 1142639365127876306L;
    
    private DirectoryPath fPath;
    private DirectoryEntry fEntry;
    
    /**
     * Public no-argument constructor required by Externalizable; both fields are null until
     * readExternal.
     */
    public DirectoryPathAndEntry( )
    {
    }
    
    public DirectoryPathAndEntry( DirectoryPath path , DirectoryEntry entry )
    {
        fPath = path;
        fEntry = entry;
    }
    
    public DirectoryPath getPath( )
    {
        return fPath;
    }
    
    public DirectoryEntry getEntry( )
    {
        return fEntry;
    }

    public String toString( )
    {
        return "Path: (" + fPath + "), Entry: (" + fEntry + ")";
    }

    public boolean equals( Object obj ) 
    {
        if( obj instanceof DirectoryPathAndEntry )
        {
            DirectoryPathAndEntry compareTo = (DirectoryPathAndEntry)obj;
            // Equality and hashCode use only the path, so two objects with the same path but
            // different entries are equal and only one survives in a set.
            return fPath.equals( compareTo.fPath );
        }
        return false;
    }

    public int hashCode( ) 
    {
        return fPath.hashCode( );
    }

    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Path is written before entry; readExternal must read in this same order.
        out.writeObject( fPath );
        out.writeObject( fEntry );
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // Casts throw ClassCastException if the stream holds objects of other types at these
        // positions.
        fPath = ( DirectoryPath ) in.readObject( );
        fEntry = ( DirectoryEntry ) in.readObject( );
    }
    
}
