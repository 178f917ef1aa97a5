package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * An exception used to throw when an entry already exists and an attempt was made to recreate it.
 */
public class EntryAlreadyExistsException extends IsengardException
{
    private static final long serialVersionUID = 8490142616717210739L;
    
    private DirectoryEntry fEntry;
    private String fPath;
    
    /**
     * Leaves path, entry and message null.
     */
    public EntryAlreadyExistsException( )
    {
    }
    
    public EntryAlreadyExistsException( String path , DirectoryEntry entry )
    {
        // The message carries only the path, e.g. "Path: a/b"; the entry is available only through
        // getDirectoryEntry.
        super( "Path: " + path );
        fPath = path;
        fEntry = entry;
    }
    
    public DirectoryEntry getDirectoryEntry( )
    {
        return fEntry;
    }
    
    public String getPath( )
    {
        return fPath;
    }
    
}
