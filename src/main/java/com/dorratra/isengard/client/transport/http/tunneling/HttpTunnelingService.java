/*
 * Agent service that, when started, keeps the agent it is given, fetches that agent's module
 * feedback channel and logs a startup message through it; it reports service version 2.
 */
package com.dorratra.isengard.client.transport.http.tunneling;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

public class HttpTunnelingService implements IAgentService {
   private IAgent                    fAgent;

   private final static Module       kModule   = new Module(
                                                       "HttpTunnelingService");
   private IModuleFeedbackChannel    fFeedback;

   @Override
   public int IAgentService_getServiceVersion() {
      return 2;
   }

   @SuppressWarnings({ "rawtypes" })
   @Override
   public void IAgentService_startService(final IAgent agent, Map properties) throws Exception {
      fAgent = agent;

      // The channel is read from the agent stored just above, so fAgent must be set first; a null
      // agent fails here with a NullPointerException.
      fFeedback = fAgent.IAgent_getModuleFeedback();
      fFeedback.info(kModule, "Http Tunneling  Service starting");
   }

}
