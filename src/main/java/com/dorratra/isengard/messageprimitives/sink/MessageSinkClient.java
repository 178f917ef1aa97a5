/*
 * Turns calls on a sink interface into one-way method call messages sent from this mailbox.
 * startPublishing must run first: it registers this mailbox with the sink service at fSinkAddress,
 * keeps the address the sink returns, and builds the proxy that getPublisher hands out, which is
 * null until then. close deregisters from the sink and then closes the mailbox.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MessageSinkClient
	extends Mailbox
	implements InvocationHandler
	{
	private static Module sModule = new Module("MessageSinkClient");
	
	private Class fSinkInterface;
	private int fInterfaceVersion;
	
	private Address fSinkAddress;
	private Address fSinkPublishingAddress;
	
	private Object fProxy;
	
	public MessageSinkClient( PostOffice po, Class sinkInterface, Address sinkAddress )
		{
		super( po );
		fSinkInterface = sinkInterface;
		fSinkAddress = sinkAddress;
		}

  /**
   * Lets subclasses set the sink address after construction; it must be set before startPublishing
   * or close use it.
   */
  protected void setServiceAddress(Address sinkAddress)
  	{
  	fSinkAddress = sinkAddress;
  	}
  
	public void startPublishing() throws ConnectionException
		{
		IMessageSinkService sinkService = MessageSink.getInterface( getPostOffice(), fSinkAddress );
		// The sink keys its handler on this mailbox's address, so messages must be sent from this
		// mailbox; the returned address is where they go.
		fSinkPublishingAddress = sinkService.startPublishing( getAddress() );
		fInterfaceVersion = InterfaceUtilities.getInterfaceVersion( fSinkInterface );
		fProxy = Proxy.newProxyInstance(fSinkInterface.getClassLoader(), new Class[] { fSinkInterface}, this);
		}
	
	public Object getPublisher( )
		{
		return fProxy;
		}
	
	public void receiveMessage( AMessage message )
		{
		getFeedbackChannel().error( sModule, "Should not have received message " + message, new Exception() );
		}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	  {
	  // equals, hashCode and toString are answered here, not sent to the sink
	  if (method.getDeclaringClass() == Object.class)
	    {
	    // equals compares proxy identity; hashCode and toString run on this client.
	    return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
	    }
	  // Each message carries the interface version read in startPublishing.
	  MethodCallMessage message = new MethodCallMessage(method, fInterfaceVersion, args);
	  sendMessage(message, fSinkPublishingAddress);
	  // Nothing comes back from the sink, so every forwarded call returns null.
	  return null;
	}

  public void close()
    {
    IMessageSinkService sinkService = MessageSink.getInterface(getPostOffice(),fSinkAddress);
    try
	   {
	   // Any failure here is swallowed so the finally block always closes the mailbox.
	   sinkService.stopPublishing(getAddress());
     }
     catch(Throwable t)
     	{
     	//Must not let the rest of the close() life cycle be interrupted.
     	}
     finally
     	{
     	super.close();
     	}

    }
	}
