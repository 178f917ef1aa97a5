package com.dorratra.isengard.util.tree;

/**
 * The exception thrown when a simple node already exists.
 */
public class NodeAlreadyExistsException extends Exception
{

    /**
     * Unlike the other tree exceptions, this extends Exception directly, so catching
     * IsengardException does not catch it.
     */
    private static final long serialVersionUID = -1197249391440468021L;

}
