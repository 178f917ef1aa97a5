/*
 * Splits a path string on "/" for DirectoryTreeNode, which consumes one part per tree level. Empty
 * parts are dropped, so "/a//b/" yields "a" then "b".
 */
package com.dorratra.isengard.util.tree;

import java.util.StringTokenizer;

/**
 * Encapsulates a path string tokenizer
 */
public class DirectoryPathTokenizer
{
    // constants
    public static final String kPathSeparator = "/";

    // member data
    private StringTokenizer fTokenizer;

    // construction
    public DirectoryPathTokenizer(DirectoryPath path)
    {
        fTokenizer = new StringTokenizer(path.getPathString(), kPathSeparator);
    }

    public DirectoryPathTokenizer(String path)
    {
        fTokenizer = new StringTokenizer(path, kPathSeparator);
    }

    public String getNextPath()
    {
        // This throws NoSuchElementException once the parts run out, so check hasNextPath first.
        return fTokenizer.nextToken();
    }

    public boolean hasNextPath()
    {
        return fTokenizer.hasMoreTokens();
    }
}
