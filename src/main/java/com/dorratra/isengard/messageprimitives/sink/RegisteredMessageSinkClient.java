package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * A basic class that represents a registered MessageSinkClient.
 * This class does all the interogation of the registry and
 * then connects through to the requested service.
 */
public class RegisteredMessageSinkClient
	extends MessageSinkClient
  {
     /*
      *  public constructor that takes info to pass to
      *  the attach to server call.
      */
     public  RegisteredMessageSinkClient(PostOffice po,Class sinkInterface,String serviceName)
          throws EntryNotFoundException,  ConnectionException
        {
           // The sink address is only known after the registry lookup, which cannot run before
           // super, so null is passed here and replaced below.
           super(po,sinkInterface,null);
           IRegistryService client = po.getRegistry();
           RegistryEntry   entry;
           // For interface a.b.IFoo and service "main" the path is "/sink/a.b.IFoo/main".
           String   registryLocation = "/sink/"+sinkInterface.getName()+"/"+serviceName;
           try
       	       {
           	entry = client.getEntry(new DirectoryPath(registryLocation));
              }
           catch (InvalidPathException  ipe)
              {
            	       // since the exception was thrown while parsing what 
            	       // probably is a malformed string, we change the exc. 
            	       // type to EntryNotFoundException
            	     throw new EntryNotFoundException(ipe.getPath());
              }
            // This must be set before startPublishing, which resolves the sink through this
            // address.
            super.setServiceAddress(entry.getAddress());
      }

     /*
      *  public constructor that takes info to pass to
      *  the attach to server call.
      */
     public  RegisteredMessageSinkClient(PostOffice po,Class sinkInterface)
        throws EntryNotFoundException,  ConnectionException
       {
          super(po,sinkInterface,null);
          IRegistryService   client = po.getRegistry();
          RegistryEntry   entry;
          // Same lookup without a service name, so for interface a.b.IFoo the path is
          // "/sink/a.b.IFoo".
          String   registryLocation = "/sink/"+sinkInterface.getName();
          try
      	{
          	entry = client.getEntry(new DirectoryPath(registryLocation));
       }
          catch (InvalidPathException  ipe)
             {
          	       // since the exception was thrown while parsing what 
          	       // probably is a malformed string, we change the exc. 
          	       // type to EntryNotFoundException
          	       throw new EntryNotFoundException(ipe.getPath());
             }
           super.setServiceAddress(entry.getAddress());
        }
  }
