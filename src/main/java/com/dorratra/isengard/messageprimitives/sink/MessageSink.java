package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.InterfaceValidationUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An MessageSink is a uni-directional data flow destination.  It allows for a method
 * call on a sink class be retrransmitted to the sink.  It introduces the notion of
 * adding/removing data flow sources to a data flow sink.  Without this a data
 * sink would have to always keep a registry of Addresses related to data sources.
 * The sink can now be treated as a closed entity.
 * <p>
 */
public class MessageSink
	extends MessageService
	implements IMessageSinkService, IPostOfficeNotification
	{
	private final static Module sModule = new Module("MessageSink");
	
	private Class fSinkInterface;
	
	private HashMap fPublishers; // < Address (source), IMessageSink >
	
	private MessageHandler fMessageHandler;
	
	private ISinkNotification fControlChannel;
	
	/**
	 * Lazily filled caches shared by every instance and by getInterface; a race only repeats the
	 * same lookup.
	 */
	static Class sinkServiceClass;
	static Class sinkClass;
	
	/**
	* To use the MessageSink the interface you are going to bind it to must have
	* all void methods and the class you are going to pass in as fControlChannel
	* MUST implement the interface ISinkNotification.
	*/
	public MessageSink( PostOffice po, Class sinkInterface ) throws InvalidIsengardInterface
		{
		super(po);
		
		Class c = sinkServiceClass;
		if(c == null)
			{
			try
				{
				c = Class.forName("com.dorratra.isengard.messageprimitives.sink.IMessageSinkService");
				}
			catch( ClassNotFoundException e )
				{
				throw new NoClassDefFoundError( e.getMessage() );
				}
			sinkServiceClass = c;
			}
		super.initialize( c, this );
		try
			{
			// Only works when a subclass implements ISinkNotification; otherwise the error is
			// logged and rethrown unchecked.
			initialize( sinkInterface, (ISinkNotification)this );
			}
		catch( ClassCastException e )
			{
			getFeedbackChannel().error( sModule, "The class " + getClass() + " must implement the interface ISinkNotification" );
			throw new UnexpectedExceptionError(e);
			}
		}
	
	public MessageSink( PostOffice po, Class sinkInterface, ISinkNotification controlChannel )
		throws InvalidIsengardInterface
		{
		super(po);
		
		Class c = sinkServiceClass;
		if(c == null)
			{
			try
				{
				c = Class.forName("com.dorratra.isengard.messageprimitives.sink.IMessageSinkService");
				}
			catch( ClassNotFoundException e )
				{
				throw new NoClassDefFoundError( e.getMessage() );
				}
			sinkServiceClass = c;
			}
		super.initialize(c, this);
		initialize( sinkInterface, controlChannel );
		}
	
	private void initialize( Class sinkInterface, ISinkNotification controlChannel )
		throws InvalidIsengardInterface
		{
		Class c = sinkClass;
		if(c == null)
			{
			try
				{
				c = Class.forName("com.dorratra.isengard.messageprimitives.sink.IMessageSink");
				}
			catch( ClassNotFoundException e )
				{
				throw new NoClassDefFoundError( e.getMessage() );
				}
			sinkClass = c;
			}
		// Validation runs before any field is set, so an invalid interface fails before the
		// mailbox or post office notification exists.
		InterfaceValidationUtilities.validateInterface( sinkInterface, c );
		fSinkInterface = sinkInterface;
		fControlChannel = controlChannel;
		fPublishers = new HashMap();
		// Data arrives on this separate mailbox, whose address startPublishing hands to each
		// publisher.
		fMessageHandler = new MessageHandler( this, getPostOffice() );

		// Needed so publishers on a post office that disappears are stopped automatically.
		receivePostOfficeNotification(this);
		}
	
	private static class MessageHandler
		extends Mailbox
		{
		final MessageSink mSink;
		
		public MessageHandler( MessageSink sink, PostOffice po )
			{
			super(po);
			mSink = sink;
			}
		
		public final void receiveMessage( AMessage message )
			{
			if( message instanceof MethodCallMessage )
				{
				mSink.handleIncomingData((MethodCallMessage) message);
				}
			else
				{
				getFeedbackChannel().error( sModule, "Processing unexpected message: " + message );
				}
			}
		}
	
	private void handleIncomingData( MethodCallMessage message )
		{
		// Data from an address that never started publishing, or has already stopped, fails this
		// assertion.
		IMessageSink sink = (IMessageSink) fPublishers.get( message.getSourceAddress() );
		Assertion.wilyAssert(sink != null);
		try
			{
			// Anything thrown by the sink is logged here and never propagates out of the mailbox's
			// receiveMessage.
			MethodCallUtilities.callInterface(sink, message);
			}
		catch( Throwable t )
			{
      getFeedbackChannel().error(sModule, "Caught exception while handling sink message.",t);
			}
		}
	
	public final Address startPublishing( Address fromAddress )
		{
		// A second start from the same address replaces the earlier handler; a null handler is
		// stored and later fails the assertion.
		IMessageSink handler = fControlChannel.sinkPublisherStarted( fromAddress );
		fPublishers.put( fromAddress, handler );
		
		return fMessageHandler.getAddress();
		}
	
	public final void stopPublishing( Address fromAddress )
		{
		// The callback runs even for an address that was never publishing.
		fControlChannel.sinkPublisherStopped(fromAddress);
		fPublishers.remove( fromAddress );
		}
	
	public Class getSinkClass()
		{
		return fSinkInterface;
		}
	
	public void close()
		{
		// fMessageHandler being null marks the sink as closed, so a repeated close only cancels
		// the notification again.
		cancelPostOfficeNotification(this);
		if( fMessageHandler != null )
			{
			super.close();
			
			fMessageHandler.close();
			fMessageHandler = null;
			}
		}
	
	public final void postOfficeAdded( PostOfficeSpecifier postOffice )
		{
		}
	
	public final void postOfficeRemoved( PostOfficeSpecifier postOffice )
		{
		/*
	   * Iterate through the Publishers and delete the ones that contained
	   * the post office that has just gone.
	   */
		LinkedList deleteList = new LinkedList();
	  // Addresses are collected first because stopPublishing removes from fPublishers, which would
	  // break this iterator.
	  Iterator i = fPublishers.keySet().iterator();
	  while( i.hasNext() )
	  	{
	  	Address publisher = (Address) i.next();
	  	if(publisher.getPostOffice().equals(postOffice))
	  		{
	  		deleteList.add(publisher);
	  		}
	  	}
	  while(!deleteList.isEmpty())
	  	{
	  	Address publisher = (Address) deleteList.removeFirst();
	  	stopPublishing(publisher);
	  	}
		}
	
	/**
	 * A helper method for returning a client interface to a MessageSink.
	 * <p>
	 * @param po
	 * @param sinkAddress
	 * @return IMessageSinkService
	 */
	public static IMessageSinkService getInterface( PostOffice po, Address sinkAddress )
		{
		// Same lazy class lookup as the constructors; returns a client view of the sink service at
		// sinkAddress.
		Class c = sinkServiceClass;
		if(c == null)
			{
			try
				{
				c = Class.forName("com.dorratra.isengard.messageprimitives.sink.IMessageSinkService");
				}
			catch( ClassNotFoundException e )
				{
				throw new NoClassDefFoundError( e.getMessage() );
				}
			sinkServiceClass = c;
			}
		return (IMessageSinkService) MessageServiceFactory.getService( po, c, sinkAddress );
		}
	}
