/*
 * Relays messages: calls that arrive at an inner sink are passed on through the publisher's
 * sendData, but only while the publishing flag is set. startPublishing and stopPublishing toggle
 * that flag, and calls received while it is clear are dropped rather than queued. A subscription
 * is answered with the sink's address, not the publisher's. Closing shuts the sink first and then
 * the publisher.
 */
package com.dorratra.isengard.messageprimitives.synchronizer;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.sink.IMessageSink;
import com.dorratra.isengard.messageprimitives.sink.IRawMessageSink;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.MessageSink;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamPublisher;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

import java.lang.reflect.Method;

public class MessageSynchronizer extends MessageStreamPublisher {

	/**
	 * Receives incoming calls on its own address. It is built in the constructor after the base
	 * publisher exists, because its handler calls sendData on that publisher.
	 */
	private LocalSink fLocalSink;
	
	/**
	 * Read by rawMethodHandler on each incoming call, so a change applies from the next call on.
	 */
	private boolean fIsPublishing = false;	
	
	
	public MessageSynchronizer(PostOffice po, Class interfaceClass) throws InvalidIsengardInterface {
		super(po, interfaceClass);
		fLocalSink = new LocalSink(po, interfaceClass);
	}
	
    public void close()	{
    	fLocalSink.close();
    	super.close();
    }
    
    public Address getSinkAddress()	{
    	return fLocalSink.getAddress();
    }
    
	protected final void startPublishing()	{
		fIsPublishing = true;	
	}
    
	protected final void stopPublishing()	{
		fIsPublishing = false;
	}
	
	/**
	 * Replies to a subscription with the inner sink's address.
	 */
	protected final Object replyToSubscription() {
		return fLocalSink.getAddress();
	}
	
	private class LocalSink implements IRawMessageSink, ISinkNotification {
		private MessageSink fSink;
		
		public LocalSink(PostOffice po, Class interfaceClass) throws InvalidIsengardInterface {
			fSink = new MessageSink(po, interfaceClass, this);			
		}
		public void close()	{
			fSink.close();
		}
		public Address getAddress()	{
			return fSink.getAddress();
		}
		

	    /**
	     * Forwards the received method and arguments unchanged. The interface version is ignored,
	     * and the reply is always null, whether or not the call was forwarded.
	     */
	    public Object rawMethodHandler(Method method, int interfaceVersion, Object[] params)	{
	    	if (fIsPublishing)
	    		sendData(method, params);
	    	return null;
		}	
	    
		/**
		 * Every publisher that starts gets this same wrapper as its sink, so all of them feed one
		 * forwarding handler.
		 */
		public IMessageSink sinkPublisherStarted(Address settingUp)	{
			return this;
		}
		public void sinkPublisherStopped(Address finished)	{
		}	    
	}
	
	public void SubscriptionsFinished() {
	}
}
