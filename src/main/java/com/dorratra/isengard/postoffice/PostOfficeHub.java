package com.dorratra.isengard.postoffice;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.message.AControlMessage;
import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postofficehub.ARoutingMessage;
import com.dorratra.isengard.postofficehub.AckMessage;
import com.dorratra.isengard.postofficehub.AddRouteMessage;
import com.dorratra.isengard.postofficehub.ClonedRegistry;
import com.dorratra.isengard.postofficehub.IRouteTransport;
import com.dorratra.isengard.postofficehub.LoopbackTransport;
import com.dorratra.isengard.postofficehub.RegistryAvailableMessage;
import com.dorratra.isengard.postofficehub.RemoveRouteMessage;
import com.dorratra.isengard.postofficehub.Route;
import com.dorratra.isengard.postofficehub.RoutingTable;
import com.dorratra.isengard.postofficehub.auth.IAuthenticateServerGroup;
import com.dorratra.isengard.postofficehub.link.IIncomingConnectionHandler;
import com.dorratra.isengard.postofficehub.link.IOutgoingConnection;
import com.dorratra.isengard.postofficehub.link.OutgoingConnectionFactory;
import com.dorratra.isengard.registry.IRegistryServiceLocal;
import com.dorratra.isengard.registry.RegistryServiceLocal;
import com.dorratra.util.adt.IntHashMap;
import com.dorratra.util.concurrent.ConstantNameThreadFactory;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/***************************************************************/
/***************************************************************/
public class PostOfficeHub  
{
	/**
	 * Routes messages between the local post offices and the transports to other hubs. It keeps
	 * the routing table, tells transports and the listener of route changes, and owns the
	 * classloader manager and the local registry.
	 */
	public static final String kDefaultClassLoaderName = "";
	
    protected static Module sModule = new Module("PostOfficeHub");
    
	//Name of this hub.
	private String					fHubName;
	
	//Table of PostOffices with knowledge of how to reach each PO. A Route object
    //encapsulates all information needed to send a message to a PostOffice.
	private final RoutingTable		fRouteTable;
	/**
	 * Transports that hear of route changes. Guarded by the hub lock and copied to an array before
	 * any transport is called.
	 */
	private final LinkedList		fRouteTransports;	
	
	//Address where the registry service can be found.
	private Address					fRegistryAddress;
	/**
	 * Replaced on each connect and released by the remote hub's AckMessage.
	 */
	private Latch					fConnectionLatch;
	
	//Maps post office name to PostOffice.
	private HashMap				    fPostOffices;
	
	//IPostOfficeNotification is the optional notification mechanism for post office additions and removals.
	private IPostOfficeNotification	fNotification;
	
	//IApplicationNotification is notification mechanism for certain application-critical notifications.
	private IApplicationNotification	fAppNotification;
	
	
	private boolean					fClosing;
	
    //The first local post office added to this hub.
	private PostOffice				fHubPO;
	
    
    //Keep track of Link Protocols.
	private IntHashMap					fLinkProtocolHandler;
	
	private final IAuthenticateServerGroup	fAuthenticateServerGroup;
	
	private IModuleFeedbackChannel 	fFeedback;
	private final ClassLoaderManager fClassLoaderManager;
	
	private IThreadFactory			fThreadFactory;
	
	/** Default transport configuration used whenever this hub creates a transport
	 *  without an explicit configuration.
	 */ 
	private TransportConfiguration fDefaultTransportConfig;
	
	
	private IOutgoingConnection fOutgoingConnection;
	private QueuedExecutor	fAsyncExecutionQueue;
	
	//Single RouteDown thread so that route-down notifications are delivered
	//outside the hub lock.
	private QueuedExecutor	fRouteDownQueue;
	
	//True if this hub hosts the global registry
	private boolean fIsGlobalRegistryOwner;
	
	//Local registry service provider
	private RegistryServiceLocal fLocalRegistry;
	
    //Stats
	private int fCorruptedMessageCount = 0;
    
	/***************************************************************/
    //This is the constructor for the class.
    //Creates a new instance of HUB.
	/***************************************************************/
    public PostOfficeHub(
    		String hubName,
    		IAuthenticateServerGroup authServerGroup, 
    		TransportConfiguration defaultTransportConfig, 
    		IModuleFeedbackChannel feedback, 
    		ClassLoader defaultClassloader, 
    		IThreadFactory threadFactory)
	{                            
        fHubName = hubName;
        fThreadFactory = threadFactory;
        fFeedback = feedback;
                                
        // A capacity of Integer.MAX_VALUE means execute does not wait for room in practice.
        fAsyncExecutionQueue = new QueuedExecutor(new BoundedLinkedQueue(Integer.MAX_VALUE));
        fAsyncExecutionQueue.setThreadFactory(new ConstantNameThreadFactory("PO Async Executor", threadFactory));
        
        // One thread runs all route-down tasks, so removals reach transports and the listener in
        // the order they were queued.
        fRouteDownQueue = new QueuedExecutor(new BoundedLinkedQueue(Integer.MAX_VALUE));
        fRouteDownQueue.setThreadFactory(new ConstantNameThreadFactory("PO Route Down Executor", threadFactory));
         
        fRouteTable = new RoutingTable(this);
        fRouteTransports = new LinkedList();
        fPostOffices = new HashMap();		
        fAppNotification = new DefaultApplicationNotification(getFeedbackChannel());
        fLinkProtocolHandler = new IntHashMap();
        fAuthenticateServerGroup = authServerGroup;
        fDefaultTransportConfig = defaultTransportConfig;
        fClassLoaderManager = new ClassLoaderManager(defaultClassloader);
        fLocalRegistry = new RegistryServiceLocal();
    }
    	
   
    
    /*Convenience Constructor for clients.*/
    public PostOfficeHub(TransportConfiguration defaultTransportConfig, 
            IModuleFeedbackChannel feedback, 
            IThreadFactory threadFactory) 
    	throws ClassNotFoundException
    {
        // A client hub starts as "UnknownHub" with no authentication policy. The name is replaced
        // by the one the server reports on connect.
        this("UnknownHub",
             null,
             defaultTransportConfig,
             feedback,
             getHubClassLoader(),
             threadFactory);
    }
    
    /**
     * Returns the loader of this class. The Class object is cached in sPostOfficeHubClass after
     * the first lookup.
     */
    private static ClassLoader getHubClassLoader()
    {
    	if( sPostOfficeHubClass == null )
    	{
	    	try
	    	{
	    		sPostOfficeHubClass = Class.forName("com.dorratra.isengard.postoffice.PostOfficeHub");
	    	}
	    	catch( ClassNotFoundException e )
	    	{
	    		throw new NoClassDefFoundError(e.getMessage());
	    	}
    	}
    	
    	return sPostOfficeHubClass.getClassLoader();
    }
    
    /*Default configuration for transports created by this hub.*/
    public TransportConfiguration getDefaultTransportConfiguration()
    {
    	return fDefaultTransportConfig;
    }
    
   
    
    public IAuthenticateServerGroup getAuthenticationPolicy()
    {
    	return fAuthenticateServerGroup;
    }
        
    public void setPostOfficeNotification(IPostOfficeNotification aNotification)
    {
        fNotification = aNotification;
    }

    //Default classloading behavior for hub.
    public ClassLoader getDefaultClassloader()
    {
        return fClassLoaderManager.getDefaultClassLoader();
    }
    
    //One thread factory has been constructed for use by the entire PO hub.
    //return it when requested.
    public IThreadFactory getThreadFactory()
    {
        return fThreadFactory;
    }
    
    public void setApplicationNotification(IApplicationNotification aAppNotification)
    {
        fAppNotification = aAppNotification;
    }
    
	//Sets the registry address and marks this hub as the owner of the global registry.
    void setRegistryAddress(Address aAddress)
    {
    	// The address must not be null. Once set, every new transport is told where the registry
    	// is.
    	Assertion.wilyAssert(aAddress != null);
        fRegistryAddress = aAddress;
		fIsGlobalRegistryOwner = true;
	}
	
	Address getRegistryAddress()
	throws ConnectionException
	{
	    // Stays null until setRegistryAddress or a RegistryAvailableMessage sets it; until then
	    // callers get a ConnectionException.
	    if(fRegistryAddress == null)
	    {
	        throw new ConnectionException();
	    }
		return fRegistryAddress;
	}

	public String getHubName()
	{
		return fHubName;
	}
	
	public PostOffice getHubPO()
	{
		return fHubPO;
	}
		
	/**
	 * The PostOffice constructor registers itself through addLocalPostOffice, which takes this
	 * same lock again. So lookup and creation happen as one step for callers of the hub's
	 * synchronized methods.
	 */
	public synchronized PostOffice getOrCreatePostOffice(String aName)
	{
		PostOffice po = (PostOffice)fPostOffices.get(aName);
		if(po == null)
		{
			po = new PostOffice(this, aName);
		}
		
		return po;
	}

	public synchronized PostOffice[] getPostOffices()
	{
	    return (PostOffice[])fPostOffices.values().toArray(new PostOffice[fPostOffices.values().size()]);
	}
	/***************************************************************/
	//Clone the registry found at the current registry address and use the
	//clone's address from now on.
	/***************************************************************/
	public void createClonedRegistry()
	throws ConnectionException
	{
    	ClonedRegistry reg;
		try
		{
			// Needs fHubPO, so at least one local post office must exist. MailboxInUseException is
			// treated as one that cannot occur here.
			reg = new ClonedRegistry(fHubPO,getRegistryAddress());
		}
		catch (MailboxInUseException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	    // From here on, getRegistry on any post office resolves to the clone.
	    fRegistryAddress = reg.getAddress();
	}
    
    //Called whenever a PO is created locally.
    synchronized void addLocalPostOffice(PostOffice aPostOffice)
    {
		//The first local post office becomes the hub PO.
		if(fHubPO == null)
		{			
			fHubPO = aPostOffice;			
		}
		
		if (fPostOffices.get(aPostOffice.getSpecifier().getPostOfficeName()) != null)
		{
		    throw new PostOfficeAlreadyExistsError("PostOffice: " + 
		            aPostOffice.getSpecifier().getPostOfficeName() + " already exists on this hub");
		}

		fPostOffices.put(aPostOffice.getSpecifier().getPostOfficeName(), aPostOffice);
		
		LoopbackTransport newTransport = new LoopbackTransport(aPostOffice);
		
		//Register the loopback transport so it receives route up/down events.
		notifyTransportUp(newTransport);
		
		// Local post offices are 0 hops away.
		addRoute(aPostOffice.getSpecifier(), newTransport, 0);
    }
    
	synchronized void removePostOffice(PostOffice aPostOffice)
	{
        fPostOffices.remove(aPostOffice.getSpecifier().getPostOfficeName());
		Route route = fRouteTable.getRoute(aPostOffice.getSpecifier());
		// The route is removed from the table first. notifyTransportDown then finds no routes left
		// on the loopback transport, so each removal is reported once.
		removeRoute(route);
		
		notifyTransportDown(route.getRouteTransport());
	}
	
	void reportUnrecoverableException(Throwable aGlobalException)
	{
	    if(fAppNotification != null)
	    {
	        fAppNotification.reportUnrecoverableException(aGlobalException);
	    }
	    else
	    {
	        getFeedbackChannel().error("Caught an unrecoverable exception", aGlobalException);
	    }
	}
	
    public void connectToServerHub(
    	long aTimeout, 
    	String aLogin, 
    	String aPassword,
        ServerInstanceLocator aServerDescriptor) 
    throws IOException
    {
    	connectToServerHub(
    		aTimeout, 
    		aLogin, 
    		aPassword, 
    		getDefaultTransportConfiguration(), 
    		aServerDescriptor);
    }
	
    /*
     *  Connects to a remote hub and waits up to aTimeout for its ACK.
     *  The connection is closed if no ACK arrives in time.
     */
    public void connectToServerHub(
    	long aTimeout, 
    	String aLogin, 
    	String aPassword,
		TransportConfiguration aDefaultTranportConfig,
		ServerInstanceLocator aServerDescriptor) 
    throws IOException
    {
        IOutgoingConnection connection = null;
        
        //We have to know what protocol we are to use. That info is inside
        //of the ServerDescriptor.
        OutgoingConnectionFactory connFactory = new OutgoingConnectionFactory();
        
        if(aServerDescriptor.isHttpTunnelingRequested())
        {
        	connection = connFactory.newHttpBasedConnection(
				aDefaultTranportConfig, 
				aServerDescriptor, 
				this);  
        }
        else
        {
        	connection = connFactory.newSocketBasedConnection(
				aDefaultTranportConfig, 
				aServerDescriptor, 
				this);   	
        }

		// Created before connect, so an ACK that arrives while connect is still running releases
		// this latch and is not missed.
		fConnectionLatch = new Latch();
        
        boolean successful = false;
        boolean interrupted = false;
        
		try
		{
			//Connect and adopt the hub name reported by the remote side.
			String hubName = connection.connect(aLogin, aPassword);
			setHubName(hubName);
			              
			// Latch.attempt waits up to aTimeout milliseconds.
			if(!fConnectionLatch.attempt(aTimeout))
			{
				throw new IOException(
			        "Connection failed since client did not receive " +
			        "timely ACK from server when connecting to remote hub: " + hubName);
			}

			successful = true;
		}
		catch(InterruptedException e)
		{
			interrupted = true;
			throw new InterruptedIOException("Interrupted while waiting for the ACK from the remote hub");
		}
		finally
		{
		    // On timeout, interrupt, or any exception from connect, the connection is closed and
		    // not kept.
		    if(!successful)
		    {
		        connection.close();
			}
			//Set again after the close, which clears the interrupt status.
			if(interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
        
        // Recorded only after the ACK; closeOutgoingConnections closes only this last connection.
        fOutgoingConnection = connection;
    }

	/***************************************************************/
	//Shut down all the route transports of the HUB.
	/***************************************************************/
	public void close()
	{
		synchronized(this)
		{
			// Only the first call goes on; later calls return at once.
			if(fClosing)
			{
				return;
			}
			
			fClosing = true;
		}
		
		

		Iterator iter;			
	    
		/*Make a quick copy of the active transports. */ 
		synchronized(this)
		{
		    /* Copy the current transports, since taking each one down
		     * modifies the transport list.
		     */
		    iter = new ArrayList(fRouteTransports).iterator();    
		}
	    
		while(iter.hasNext())
		{
		    IRouteTransport tran = (IRouteTransport)iter.next();
		    notifyTransportDown(tran);
		}	
		
        closeOutgoingConnections();
		
		// Tasks already queued still run, including the route-down tasks queued just above.
		fAsyncExecutionQueue.shutdownAfterProcessingCurrentlyQueuedTasks();
	    fRouteDownQueue.shutdownAfterProcessingCurrentlyQueuedTasks();
	}
	
    public void hardDisconnect()
    {
        closeOutgoingConnections();
    }
	
    /***************************************************************/
    //Allows a linker protocol to register its linkProtocolHandler object with the HUB.
    /***************************************************************/
    public synchronized void setHandlerForLinkProtocol(int aLinkProtocol, IIncomingConnectionHandler aLinkProtocolHandler)
    {
    	fLinkProtocolHandler.put(aLinkProtocol, aLinkProtocolHandler);
    }
    
	
    /***************************************************************/
	//Fetches the handler object registered for a link protocol.
	/***************************************************************/
	public synchronized IIncomingConnectionHandler getHandlerForLinkProtocol(int aLinkProtocol)
	{
		return (IIncomingConnectionHandler)fLinkProtocolHandler.get(aLinkProtocol);
	}
	
	private synchronized void setHubName(String hubName)
	{
	    if(getFeedbackChannel().isDebugEnabled(sModule))
	    {
	        getFeedbackChannel().debug(sModule, "Hub name set to: " + hubName);
	    }
	    
		fHubName = hubName;	
	}
	
	/**
	 * Transports and the listener hear of the route only if addIfNotExists reports it as new;
	 * otherwise the call does nothing.
	 */
	private void addRoute(PostOfficeSpecifier aPostOffice, IRouteTransport aTransport, int hops)
	{
		boolean routeCreated = false;
		Route newRoute = new Route(aPostOffice, aTransport, hops);
		IRouteTransport[] transports;
		synchronized(this)
		{
			//Atomically add the route only if none exists yet.
			routeCreated = fRouteTable.addIfNotExists(newRoute);
			transports = 
				(IRouteTransport[])fRouteTransports.toArray(new IRouteTransport[0]);	
		}
		
		if(routeCreated)
		{
		    //Tell every other transport about the new route, then the listener.
		    for(int cnt = 0; cnt < transports.length; cnt++)
		    {
		        // The transport the route came from is not told it again.
		        if(transports[cnt] != aTransport)
		        {
		            transports[cnt].routeUp(newRoute);
		        }
		    }
	        if(fNotification != null)
	        {
	            fNotification.postOfficeAdded(aPostOffice);
	        }
		}
	}
	
	private void removeRoute(Route aRoute)
	{
		IRouteTransport[] transports;
	    
	    /*The transports are notified on the route-down queue, not while
	     * holding the hub lock, so one slow transport cannot block the hub.
	     */
		synchronized(this)
		{
			fRouteTable.remove(aRoute);
			transports = 
				(IRouteTransport[])fRouteTransports.toArray(new IRouteTransport[0]);	
		}
		
		//Clear the interrupt flag so that queueing the route-down task is not aborted.
		Thread.interrupted();
		
		try
		{
		    // Gives the route and the transport snapshot to the single route-down thread, so
		    // listeners hear of removals later and in order.
		    fRouteDownQueue.execute(new RouteDown(aRoute, transports));
		}
		catch(InterruptedException e)
		{
		    getFeedbackChannel().debug(
		            sModule, "RouteDown task execution interrupted for hub: " + getHubName()); 
		}
	}
	
	private class RouteDown implements Runnable
	{
	    
	    private Route fRoute;
	    private IRouteTransport[] fTransports;
	    
	    public RouteDown(Route aRoute, IRouteTransport[] aTransports)
	    {
	        fRoute = aRoute;
	        fTransports = aTransports;
	    }
	    
	    public void run()
	    {
		    if(fTransports != null)
		    {
		    	for(int cnt = 0; cnt < fTransports.length; cnt++)
		    	{
		    	    // The transport that carried the route is not told.
		    	    if(fRoute.getRouteTransport() != fTransports[cnt])
		    	    {
		    	        getFeedbackChannel().debug(sModule, 
		    	                "Notifying transport " + fTransports[cnt] +
		    	                " that route " + fRoute + " is down");
				        fTransports[cnt].routeDown(fRoute);
		    	    }
		    	}
		    }
	        if(fNotification != null)
	        {
	            fNotification.postOfficeRemoved(fRoute.getPostOffice());
	        }
	    }
	}
	
	public boolean isConnectedPO(PostOfficeSpecifier aPostOffice)
	{
		Route route = null;
		synchronized(this)
		{
		    route = fRouteTable.getRoute(aPostOffice);
		}
		
		if (route==null)
		{
		    return false;
		}
		else
		{
		    return true;
		}
	}
	
	/***************************************************************/
	//Send the message along the route to the destination's PostOffice.
	//Not synchronized, the lock is only held for the route lookup.
	/***************************************************************/
	void routeMessage(AMessage message, Address destinationAddress)
	{
		Route route = null;

		synchronized(this)
		{
		    route = fRouteTable.getRoute(destinationAddress.getPostOffice());
		}
		    
		// The route is sent outside the lock, so a slow transport does not hold up other routing.
		if (route != null)
		{
		    //Don't send while holding the lock!
		    route.sendMessage(message, destinationAddress);
		}
		else
		{
		    getFeedbackChannel().debug(sModule, "No route for message " + message + " -> " + destinationAddress);
		    
		    //Report the failure back to the sender of the message.
		    if(!(message instanceof AControlMessage))
		    {
			    MessageUndeliverableMessage reportError = 
			        new MessageUndeliverableMessage(message, destinationAddress, "Route Unavailable", null);
		        routeMessage(reportError, message.getSourceAddress());
		    }
		}
	}
	
	public void notifyTransportDown(IRouteTransport aTransport)
	{		
		if(!(aTransport instanceof LoopbackTransport))
		{
			getFeedbackChannel().verbose(sModule, "Disconnected From: " + 
				aTransport.getRouteConnectionInfo());
		}
			       
		Route[] currentRoute = null;
		LinkedList results = new LinkedList();
		
		// Removing the transport and collecting its routes happen under one lock. Closing the
		// transport and removing the routes happen outside it.
		synchronized(this)
		{
		    //Remove the transport first, then collect the routes
		    //that go through it.
		    fRouteTransports.remove(aTransport);
		    currentRoute = fRouteTable.getRoutes();
		    for(int cnt = 0; cnt < currentRoute.length; cnt++)
			{
	            if(currentRoute[cnt].getRouteTransport() == aTransport)
	            {
	                results.add(currentRoute[cnt]);
				}
		    }
		}
		
		aTransport.close();
		
		currentRoute = (Route[])results.toArray(new Route[0]);
		
		for(int cnt = 0; cnt < currentRoute.length; cnt++)
		{
		    getFeedbackChannel().trace(
		            sModule, 
		            "Route down: " + currentRoute[cnt]);
		    removeRoute(currentRoute[cnt]);
		}
	}
	
	public void notifyTransportUp(IRouteTransport aTransport)
	{
		Route[] routes = null;
		LinkedList routeList = new LinkedList();
		
		/*Synchronize on the hub before we get its route map so that we can ensure noone
		 * changes it while we build our list of interesting routes. Every route
		 * with at most one hop is an interesting route.
		 */
		synchronized(this)
		{
			fRouteTransports.add(aTransport);
			
			routes = fRouteTable.getRoutes();
			for(int routeCnt = 0, mapSize = routes.length;  routeCnt < mapSize; routeCnt++)
			{
			    Route route = routes[routeCnt];
				// Only local post offices (0 hops) and direct neighbours (1 hop) are advertised.
				// The receiver adds one hop, so it records them at 1 and 2 hops.
				if(route.getHops() <= 1)
				{
					routeList.add(route);							
				}
			}
		}
		
		/*Send all the "interestingRoutes" to the new transport*/
		routes = (Route[])routeList.toArray(new Route[0]);
		for(int cnt = 0; cnt < routes.length; cnt++)
		{
			aTransport.routeUp(routes[cnt]);
		}
		
		getFeedbackChannel().debug(sModule, "Transport up: " + aTransport);
		
		//If this hub hosts the global registry, tell the transport where it is.
		if(fIsGlobalRegistryOwner)
		{
		    Assertion.wilyAssert(fRegistryAddress != null);
		    aTransport.sendMessage(new RegistryAvailableMessage(fRegistryAddress), 
		                            new Address(this));
		}

		/*Finally, send the ACK message since our routes are in place.*/
		aTransport.sendMessage(new AckMessage(), new Address(this));
		
		//Loopback transports are not reported.
		if(!(aTransport instanceof LoopbackTransport))
		{
			getFeedbackChannel().verbose(sModule, 
				"Connected To: " + aTransport.getRouteConnectionInfo());
		}        
    }
 
	public void notifyMessageReceived(AMessage message, Address destination, IRouteTransport controller)
	{
	    // Routing messages are handled by the hub itself. Any other message is forwarded, and a
	    // failure while routing it is logged rather than thrown.
	    if(message instanceof ARoutingMessage)
	    {
	        onRoutingMessage(controller, (ARoutingMessage)message);
	    }
		else
		{
			try
			{
				routeMessage(message, destination);
			}
			catch(Exception e)
			{
			    getFeedbackChannel().error(sModule, 
			            "Failed to route message: " + message.toString(destination), e);
			}
		}
	}

    public IModuleFeedbackChannel getFeedbackChannel()
    {
        return fFeedback;
    }

    private void onRoutingMessage(IRouteTransport controller, ARoutingMessage message)
    {	
		if(message instanceof AddRouteMessage)
	    {
	        // Worked example: a post office 1 hop from the sender is recorded here as 2 hops,
	        // through the transport it came on.
	        AddRouteMessage addRouteMessage = (AddRouteMessage)message;
		    
	        /*Add the new Route. Add one to the hops since the route
	         * is one hop further away from us than from the sender.
	         */
		    addRoute(addRouteMessage.getPostOffice(), controller, addRouteMessage.getHops() + 1);
		} 
		else if(message instanceof RemoveRouteMessage)
		{
		    PostOfficeSpecifier removedPO = 
		        ((RemoveRouteMessage)message).getPostOffice();
		    
		    Route theRoute = fRouteTable.getRoute(removedPO);
		    if(theRoute != null)
		    {
			    removeRoute(theRoute);
		    }
		}
		else if(message instanceof AckMessage)
		{
		    //Release the latch that connectToServerHub waits on.
		    if(fConnectionLatch != null)
		    {
		        fConnectionLatch.release();
		    }
		}
  	    else if(message instanceof RegistryAvailableMessage)
	    {
	    	//Remember where the global registry can be found.
	    	fRegistryAddress = ((RegistryAvailableMessage)message).getAddress();
	    }
		else
		{
		    getFeedbackChannel().error(sModule, "Unknown routing message: " + message);
	        Assertion.wilyAssert(false, "Unknown routing message: " + message);
		}
    }
   
    public void debug_dropRemoteConnection()
    {
        closeOutgoingConnections();
    }
    
    private void closeOutgoingConnections()
    {
        if(fOutgoingConnection != null)
        {
            fOutgoingConnection.close();
        }
    }
    
    public Executor getAsyncExecutor()
    {
    	return fAsyncExecutionQueue;
    }
    
    
	public ClassLoaderManager getClassLoaderManager()
	{
		return fClassLoaderManager;
	}
	    
	public Map getRegisteredClassLoaders()
	{
		return fClassLoaderManager.getRegisteredClassLoaders();
	}
	
	public IKeyedClassLoader getKeyedClassLoader()
	{
		return fClassLoaderManager.getKeyedClassLoader();
	}
	
	public Map getRegisteredClassLoadersByClassName()
	{
		return fClassLoaderManager.getRegisteredClassLoadersByClassName();
	}

	public void registerClassLoader(ClassLoader aClassLoader, String aClassLoaderName)
	{
		fClassLoaderManager.registerClassLoader(aClassLoader, aClassLoaderName);
	}

	public void unregisterClassLoader(ClassLoader aClassLoader, String aClassLoaderName)
	{
		fClassLoaderManager.unregisterClassLoader(aClassLoader, aClassLoaderName);
	}

	public void addKeyedClassLoader(IKeyedClassLoader aKeyedClassLoader)
	{
		fClassLoaderManager.addKeyedClassLoader(aKeyedClassLoader);
	}

	public void removeKeyedClassLoader(IKeyedClassLoader aKeyedClassLoader)
	{
		fClassLoaderManager.removeKeyedClassLoader(aKeyedClassLoader);
	}
	
	public IRegistryServiceLocal getLocalRegistry()
	{
		return fLocalRegistry;
	}
	
	public synchronized void incrementCorruptedMessageCount()
	{
	    fCorruptedMessageCount++;
	}
	   
	public synchronized int getCorruptedMessageCount()
	{
	    return fCorruptedMessageCount;
	}
	
	static Class sPostOfficeHubClass;

}
