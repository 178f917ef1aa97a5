// Stand-in for the agent host API (com.dorratra.introscope.agent.service), not available: a service plugged into the agent.
package com.dorratra.introscope.agent.service;

import java.util.Map;

import com.dorratra.introscope.agent.IAgent;

public interface IAgentService
{
	int IAgentService_getServiceVersion();

	void IAgentService_startService(IAgent aAgent, Map aProperties) throws Exception;
}
