package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * The type of exception thrown when a DirectoryPath is specified which does not exist in the tree.
 */
public class InvalidPathException extends IsengardException
{
    private static final long serialVersionUID = -7220995306729442212L;
    
    private String fPath;

    /**
     * Leaves the path null; the path never goes into the exception message, only getPath.
     */
    public InvalidPathException( )
    {
    }
    
    public InvalidPathException( String path )
    {
        fPath = path;
    }
    
    public String getPath( )
    {
        return fPath;
    }
}
