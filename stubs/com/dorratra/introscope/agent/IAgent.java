// Stand-in for the agent host API (com.dorratra.introscope.agent), not available: the agent that hosts services.
package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface IAgent
{
	IModuleFeedbackChannel IAgent_getModuleFeedback();
}
