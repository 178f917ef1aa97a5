package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * The exception thrown when an entry is requested but it did not exist.
 */
public class EntryNotFoundException extends IsengardException
{
    private static final long serialVersionUID = -1164763249579699482L;
    
    private String fPath;

    public EntryNotFoundException( String path )
    {
        // No message goes to super, so the path shows only through getPath and toString.
        fPath = path;
    }
    
    public String getPath( )
    {
        return fPath;
    }

    public String toString( )
    {
        return super.toString( ) + " for entry: " + fPath;
    }
    
}
