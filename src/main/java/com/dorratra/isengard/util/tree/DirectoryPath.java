package com.dorratra.isengard.util.tree;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A representation of a path in a directory tree, which is expected to contain
 * DirectoryEntry objects.  Paths are specified by a String whose parts are
 * separated by "/" and expressed as simple words.
 * 
 * If a specified path is invalid, an exception may be thrown by the tree,
 * depending on what data is requested. 
 */
public class DirectoryPath implements Externalizable
{
    private static final long serialVersionUID = -8782832069197364001L;
    
    private String fPath;
    
    /**
     * Externalizable needs a public no-argument constructor; fPath stays null until readExternal
     * runs.
     */
    public DirectoryPath( )
    {
    }
    
    public DirectoryPath( String path )
    {
        fPath = path;
    }
    
    public String getPathString( )
    {
        return fPath;
    }

    public String toString( )
    {
        return fPath;
    }

    public boolean equals( Object obj ) 
    {
        if( obj instanceof DirectoryPath )
        {
            DirectoryPath compareTo = (DirectoryPath)obj;
            // Comparison is on the exact string, so "a/b" and "a/b/" are different paths even
            // though the tokenizer gives the same parts.
            return fPath.equals( compareTo.fPath );
        }
        return false;
    }

    public int hashCode( ) 
    {
        // Hashes the same string equals compares, keeping the two consistent for map keys.
        return fPath.hashCode( );
    }


    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // writeUTF caps the encoded path at 65535 bytes; readExternal must read it back with
        // readUTF.
        out.writeUTF( fPath );
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        fPath = in.readUTF( );
    }
    
}
