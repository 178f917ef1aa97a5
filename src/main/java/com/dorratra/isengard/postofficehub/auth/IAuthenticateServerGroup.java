package com.dorratra.isengard.postofficehub.auth;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Instances are obtained by a lookup on this interface's class. AuthenticateServerGroupBridge does
 * this and passes null as po, so implementations reached that way must accept a null PostOffice.
 */
public interface IAuthenticateServerGroup extends IMessageService
{
    /**
     * This method allows the client to authenticate to the HUB and to obtain the
     * exact hub name to which it is connecting.
     *
     * @param groupName  This is the name of the initial group that the client
     *                   wishes to register under.
     * @param credential This is credential passed from the requestor to the authentication
     *                   agent.  The format and context is dependant on the implementation.
     * @param hostName   The host name of the client requesting the operation.
     * @param isengardProtocolVersion The version of the protocol supported by the client
     * @return The name of the hub that the client is connected to.
     * @throws InvalidGroupNameException
     * @throws FailedToAuthenticateException
     * @throws ConnectionException
     * @throws AgentConnectedToMomException
     */
    public abstract String authenticateAndGetHubName(PostOffice po, String groupName, Object credential, String hostName, int isengardProtocolVersion) throws ConnectionException, InvalidGroupNameException, FailedToAuthenticateException, AgentConnectedToMomException;
}
