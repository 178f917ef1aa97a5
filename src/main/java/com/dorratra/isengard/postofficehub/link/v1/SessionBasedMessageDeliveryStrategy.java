/*
 * Starts the paired incoming and outgoing route connectors for one transport and waits until both
 * report that their route is established. The order depends on which side opened the connection.
 * The opening side starts outgoing first with the current stream version. The accepting side
 * starts incoming first and reuses the version the peer connected with.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.postoffice.PostOfficeHub;

import java.io.IOException;

public class SessionBasedMessageDeliveryStrategy implements IMessageDeliveryStrategy
{
   private final ABaseTransport fTransport;
   private final PostOfficeHub fHub;
   
   private IncomingRouteConnector fIncomingConnector;
   private OutgoingRouteConnector fOutgoingConnector;
      
   public SessionBasedMessageDeliveryStrategy( ABaseTransport pTransport )
   {
      fTransport = pTransport;
      fHub = pTransport.getPostOfficeHub();
   }
   
   public void setUp( String pIncomingThreadNameFragment, 
                      String pOutgoingThreadNameFragment, 
                      boolean pOutgoingConnection ) throws IOException
   {
      if ( pOutgoingConnection )
      {
         fOutgoingConnector = new OutgoingRouteConnector(fTransport, IsengardObjectStreamConstants.kCurrentVersion, fHub.getKeyedClassLoader());
         
         fOutgoingConnector.start(fTransport.getThreadFactory(), pOutgoingThreadNameFragment);
         
         fIncomingConnector = new IncomingRouteConnector(fTransport, fHub.getKeyedClassLoader() );
         fIncomingConnector.start( fTransport.getThreadFactory(), pIncomingThreadNameFragment);
      }
      else
      {
         // Incoming must start first on this side because its stream version is read next.
         fIncomingConnector = new IncomingRouteConnector(fTransport, fHub.getKeyedClassLoader() );
         fIncomingConnector.start( fTransport.getThreadFactory(), pIncomingThreadNameFragment);
         
         // Use the stream version the incoming side connected with for the outgoing stream.
         int version = fIncomingConnector.getInputStreamVersion();
         
         fOutgoingConnector = new OutgoingRouteConnector(fTransport, version, fHub.getKeyedClassLoader());
         fOutgoingConnector.start(fTransport.getThreadFactory(), pOutgoingThreadNameFragment);
      }
        
      // Both connectors are waited on before the check, and an error on either side makes setUp
      // fail with an IOException.
      boolean errorOnIncoming = fIncomingConnector.blockUntilRouteEstablished();
      boolean errorOnOutgoing = fOutgoingConnector.blockUntilRouteEstablished();
      
      if ( errorOnIncoming || errorOnOutgoing )
         throw new IOException("An error occurred when establishing the route connectors.");
   }
   
   /**
    * Stops the outgoing connector with an argument of 2000; does nothing if setUp never created
    * it.
    */
   public void tearDown()
   {
      if ( fOutgoingConnector != null )
      {
         fOutgoingConnector.stop( 2000 );      
      }
   }
}
