package com.dorratra.isengard.postofficehub;

import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one Route per PostOfficeSpecifier. The backing HashMap is not synchronized, so
 * concurrent callers must lock around it.
 */
public class RoutingTable
{
	private static final Module sModule = new Module("RoutingTable");
    
    private static final Route[] kNoRoutes = new Route[ 0 ];
    
    private final Map fTable;

    private final PostOfficeHub fHub;

    private final IModuleFeedbackChannel fFeedback;

    /**
     * RoutingTable.
     * <p>Create a new RoutingTable for the given { @link PostOfficeHub }
     * 
     * @param hub The hub to bind to.
     */
    public RoutingTable( PostOfficeHub hub )
    {
        CheckParameter.notNull( "Post Office Hub", hub );

        fHub = hub;
        
        fTable = new HashMap();
        fFeedback = hub.getFeedbackChannel();
    }
    
    /**
     * add.
     * <p>Add a route to the { @link RoutingTable }
     * 
     * @param route The { @link Route } to add.
     */
    public void add( Route route )
    {
        // Replaces any route already stored for this post office, whatever its hop count.
        fTable.put( route.getPostOffice(), route );
        printTable();
    }
    
    public Route[] getRoutes()
    {
        // Returns a new array each call, in HashMap order rather than insertion order.
        return( (Route[])fTable.values().toArray( kNoRoutes ) );
    }

    /**
     * addIfNotExists.
     * <p>Add the { @link Route } if a route for the { @link PostOfficeSpecifier } does not already exist
     * 
     * @param route The { @link Route } to add
     * @return True if the route was added.
     */
    public boolean addIfNotExists( Route route )
    {
        boolean added = false;
        
        // An existing route is kept even if the new one has fewer hops.
        if( !fTable.containsKey( route.getPostOffice() ) )
        {
            add( route );
            added = true;
        }
        
        return( added );
    }

    public Route getRoute( PostOfficeSpecifier destination )
    {
        // Null when no route is stored for the destination.
        return( (Route)fTable.get( destination ) );
    }
    
    public void remove( Route route )
    {
        // Removes by post office key, so whatever route is stored for it goes, even a different
        // Route object.
        fTable.remove( route.getPostOffice() );
        printTable();
    }
    
    private void printTable()
    {
        // Avoids building trace strings unless tracing is enabled.
        if( getFeedbackChannel().isTraceEnabled( sModule ) )
        {
            getFeedbackChannel().trace( sModule, new StringBuffer( "Routing Table for: " ).append( fHub.getHubName() ).toString() );
            
            // Numbering starts at 1 for display, e.g. three routes print as [1], [2], [3].
            int index = 1;
            Route[] routes = getRoutes();
            
            for( int i = 0, length = routes.length; i < length; i++, index++ )
            {
                getFeedbackChannel().trace( sModule, new StringBuffer( " [" ).append( index ).append( "] " ).append( routes[ i ] ).toString() );
            }
        }
    }

    private IModuleFeedbackChannel getFeedbackChannel()
    {
        return( fFeedback );
    }

}
