package com.dorratra.isengard.util.tree;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * A generally useful tree representation of directories, where each node contains a directory entry,
 * and where each node has a particular name.  Therefore, specifying a path allows the lookup of the entry
 * which is at that particular location in the tree.  Entries can be removed and added.
 *
 * You should be careful to not ever modify the DirectoryPath or receiving DirectoryEntry, as they are NOT
 * defensive copies of the internal path and directory entry.
 *
 * Entries are allowed to be null values.
 */
public class DirectoryTreeNode
{
    /**
     * Children keyed by name. The concurrent map lets iterators run while other threads add
     * children.
     */
    private Map/*<String , DirectoryTreeNode>*/ fChildren;
    private DirectoryTreeNode fParent;
    private String fName;
    private DirectoryEntry fEntry;
    
    public DirectoryTreeNode( DirectoryTreeNode parent , String name , DirectoryEntry entry )
    {
        fParent = parent;
        fName = name;
        fEntry = entry;
        fChildren = new ConcurrentHashMap( );
    }

    public String getName( )
    {
        return fName;
    }
    
    /**
     * The root has no parent and gives "". A child "a" gives kPathSeparator + "a", and its child
     * "b" gives kPathSeparator + "a" + kPathSeparator + "b".
     */
    public String getPathString( )
    {
        if( fParent == null ) return "";
        return fParent.getPathString( ) + DirectoryPathTokenizer.kPathSeparator + fName;
    }
    
    public DirectoryPath getPath( )
    {
        return new DirectoryPath( getPathString( ) );
    }
    
    /**
     * A null node is ignored. A node with a null name passes the duplicate check but is never
     * stored. The check and the put share the lock, so only one of two adders with the same name
     * succeeds.
     */
    public void addChild( DirectoryTreeNode node ) throws NodeAlreadyExistsException
    {
        if( node == null )
            return;
        String nodeName = node.getName( );
        synchronized( fChildren )
        {
            if( getChildNode( nodeName ) != null )
                throw new NodeAlreadyExistsException( );
            if( nodeName != null )
                fChildren.put( nodeName, node );
        }
    }

    /**
     * Returns null for a null name or a missing child.
     */
    private DirectoryTreeNode getChildNode( String nodeName )
    {
        return ( nodeName != null ) ? ( DirectoryTreeNode ) fChildren.get( nodeName ) : null;
    }

    /**
     * Follows the tokenizer's remaining segments and returns a shallow iterator over the last node
     * reached. An unknown segment throws with the path up to and including it.
     */
    public Iterator getSubDirectoryIterator( DirectoryPathTokenizer tokenizer ) throws InvalidPathException
    {
        if( tokenizer.hasNextPath( ) )
        {
            String nodeName = tokenizer.getNextPath( );
            DirectoryTreeNode node = getChildNode( nodeName );
            if( node == null )
                throw new InvalidPathException( getPathString( ) + DirectoryPathTokenizer.kPathSeparator + nodeName );
            return node.getSubDirectoryIterator( tokenizer );
        }
        return shallowIterator( );
    }

    /**
     * A node with no entry and no children is unlinked from its parent, and the check then repeats
     * one level up. The root is never removed.
     */
    private void removePathFromParent( )
    {
        if( ( fEntry == null ) && fChildren.size( ) == 0 && fParent != null )
        {
            if( fName != null )
                fParent.fChildren.remove( fName );
            fParent.removePathFromParent( );
        }
    }
    
    /**
     * A missing path gives false rather than an exception.
     */
    public boolean hasEntry( DirectoryPathTokenizer tokenizer )
    {
        if( tokenizer.hasNextPath( ) )
        {
            String nodeName = tokenizer.getNextPath( );
            DirectoryTreeNode node = getChildNode( nodeName );
            if( node == null )
                return false;
            return node.hasEntry( tokenizer );
        }
        if( fEntry != null )
            return true;
        return false;
    }

    /**
     * A missing node throws InvalidPathException. A node that exists but holds a null entry throws
     * EntryNotFoundException.
     */
    public DirectoryEntry getEntry( DirectoryPathTokenizer tokenizer )
        throws InvalidPathException , EntryNotFoundException
    {
        if( tokenizer.hasNextPath( ) )
        {
            String nodeName = tokenizer.getNextPath( );
            DirectoryTreeNode node = getChildNode( nodeName );
            if( node == null )
                throw new InvalidPathException( getPathString( ) + DirectoryPathTokenizer.kPathSeparator + nodeName );
            return node.getEntry( tokenizer );
        }
        if( fEntry == null )
            throw new EntryNotFoundException( getPathString( ) );
        return fEntry;
    
    }

    /**
     * Returns the previous entry, which may be null, then prunes the chain of nodes left empty.
     */
    public DirectoryEntry deleteEntry( DirectoryPathTokenizer tokenizer ) throws InvalidPathException
    {
        if( tokenizer.hasNextPath( ) )
        {
            String nodeName = tokenizer.getNextPath( );
            DirectoryTreeNode node = getChildNode( nodeName );
            if( node == null )
                throw new InvalidPathException( getPathString( ) + DirectoryPathTokenizer.kPathSeparator + nodeName );
            return node.deleteEntry( tokenizer );
        }
        DirectoryEntry entry = fEntry;
        fEntry = null;
        removePathFromParent( );
        return entry;
    }

    public void addIfNotExists( DirectoryPathTokenizer tokenizer , DirectoryEntry entry ) throws EntryAlreadyExistsException
    {
        if( tokenizer.hasNextPath( ) )
        {
            String nodeName = tokenizer.getNextPath( );
            DirectoryTreeNode node = getChildNode( nodeName );
            if( node == null )
            {
                // Intermediate nodes start with a null entry.
                node = new DirectoryTreeNode( this, nodeName , null );
                try
                {
                    addChild( node );
                }
                catch( NodeAlreadyExistsException e )
                {
                    // another thread added it first: add beneath that one
                    node = getChildNode( nodeName );
                }
            }
            node.addIfNotExists( tokenizer, entry );
        }
        else
        {
            // Locking this node ensures that only one of two adders on the same path sets the
            // entry. Adding null leaves the slot free, so a later add still succeeds.
            synchronized( this )
            {
                if( fEntry == null )
                {
                    fEntry = entry;
                }
                else
                {
                    String path = getPathString( );
                    throw new EntryAlreadyExistsException( path, fEntry );
                }
            }
        }
    }
    
    /**
     * Returns directory entries in a deep search.
     * 
     * Note that an iterator can be used by one thread without adversely affecting other threads
     * that might be adding elements.  On the other hand, removing elements from one of the
     * iterators by the method remove( ) is not allowed.
     */
    public Iterator iterator( )
    {
        return new DirectoryTreeIterator( this, true );
    }

    /**
     * A live view of the direct child nodes, not of their entries.
     */
    public Collection values( )
    {
        return fChildren.values( );
    }
    
    /**
     * Returns directory entries in a shallow search (only the direct children of this directory).
     * 
     * Note that an iterator can be used by one thread without adversely affecting other threads
     * that might be adding elements.  On the other hand, removing elements from one of the
     * iterators by the method remove( ) is not allowed.
     */
    public Iterator shallowIterator( )
    {
        return new DirectoryTreeIterator( this, false );
    }

    /**
     * Drops only the direct children. This node's own entry stays.
     */
    public void clear( )
    {
        fChildren.clear( );
    }
    
    /**
     * Yields a DirectoryPathAndEntry for every node below the start, including intermediate nodes
     * whose entry is null.
     */
    public static class DirectoryTreeIterator implements Iterator
    {
        private Stack/*<Iterator<DirectoryTreeNode>>*/ fIteratorStack;
        
        private boolean fNextIsPositioned;
        private final boolean fGoDeep;
        private Object fNextObject;

        /**
         * Only DirectoryTreeNode creates these iterators.
         */
        private DirectoryTreeIterator( DirectoryTreeNode currentNode , boolean goDeep )
        {
            fGoDeep = goDeep;
            fNextIsPositioned = false;
            fNextObject = null;
            fIteratorStack = new Stack( );
            fIteratorStack.push( currentNode.fChildren.values( ).iterator( ) );
        }

        /**
         * Exhausted iterators are popped until one has a next node, recursing once for each
         * exhausted iterator.
         */
        private void positionNext( )
        {
            if( fNextIsPositioned )
                return;
            if( fIteratorStack.empty( ) )
                return;
            Iterator i = ( Iterator ) fIteratorStack.pop( );
            if( !i.hasNext( ) )
            {
                positionNext( );
                return;
            }
            DirectoryTreeNode node = ( DirectoryTreeNode ) i.next( );
            if( fGoDeep && !node.fChildren.isEmpty( ) )
                fIteratorStack.push( node.fChildren.values( ).iterator( ) );
            // The sibling iterator goes back above the children's iterator, so the remaining
            // siblings come before that node's children.
            fIteratorStack.push( i );
            fNextObject = new DirectoryPathAndEntry( node.getPath( ) , node.fEntry );
            fNextIsPositioned = true;
        }

        public boolean hasNext( )
        {
            positionNext( );
            // Every positioned result is a new object, so this is false only once the stack is
            // empty.
            if( fNextObject != null )
                return true;
            return false;
        }

        public Object next( )
        {
            positionNext( );
            Object result = fNextObject;
            // After the end, next() returns null rather than throwing.
            fNextIsPositioned = false;
            fNextObject = null;
            return result;
        }

        public void remove( )
        {
            Assertion.wilyAssert( false , "Unsupported" );
        }
    }

    
}
