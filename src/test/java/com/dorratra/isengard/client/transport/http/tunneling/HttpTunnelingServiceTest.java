/*
 * Checks that HttpTunnelingService reports service version 2 and that starting it with an agent
 * writes exactly one info message to the feedback channel that agent returns.
 */
package com.dorratra.isengard.client.transport.http.tunneling;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class HttpTunnelingServiceTest
{
	@Test
	public void theAgentStartsThePlugInWhichAnnouncesItselfOnTheAgentsChannel() throws Exception
	{
		final List infos = new ArrayList();
		final IModuleFeedbackChannel channel = new SystemOutFeedbackChannel("agent", SeverityLevel.WARN)
		{
			// Only info is overridden, and each info message is recorded as the module name, a
			// colon and the message, which is the form the final assertion compares against.
			public void info(Module module, String message)
			{
				infos.add(module.getName() + ": " + message);
			}
		};
		HttpTunnelingService service = new HttpTunnelingService();
		assertEquals(2, service.IAgentService_getServiceVersion());

		service.IAgentService_startService(new IAgent()
		{
			public IModuleFeedbackChannel IAgent_getModuleFeedback()
			{
				return channel;
			}
		}, new HashMap());
		// The list's toString gives the bracketed entries, so exactly one entry must have been
		// recorded; the double space in the expected text must match the message character for
		// character.
		assertEquals("[HttpTunnelingService: Http Tunneling  Service starting]", infos.toString());
	}
}
