/*
 * Lazily looks up the real IAuthenticateServerGroup service through MessageServiceFactory on the
 * first call, then forwards each authentication request to it. The service is resolved once per
 * bridge while holding the bridge's own lock. The interface Class object is cached in a static
 * field that every bridge shares. The forwarding call runs outside the lock, so concurrent
 * requests only wait on each other during the first lookup.
 */
package com.dorratra.isengard.postofficehub.auth;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;

public class AuthenticateServerGroupBridge implements IAuthenticateServerGroup
{
    private IAuthenticateServerGroup fRealService;
    static Class authenticateServerGroupClass;

    public String authenticateAndGetHubName(PostOffice po, String groupName, Object credential, String hostName, int isengardProtocolVersion) throws InvalidGroupNameException, FailedToAuthenticateException, AgentConnectedToMomException, ConnectionException
    {
        synchronized (this)
        {
            if (fRealService == null)
            {
                // The static cache is read and written under each bridge's own lock only, so
                // separate bridges may each run the lookup before the cache is filled.
                Class serviceTypeClass = authenticateServerGroupClass;
                if (serviceTypeClass == null)
                {
                    try
                    {
                        serviceTypeClass = Class.forName("com.dorratra.isengard.postofficehub.auth.IAuthenticateServerGroup");
                    }
                    catch (ClassNotFoundException e)
                    {
                        // A missing interface class becomes an Error, so the method's declared
                        // checked exceptions stay unchanged.
                        NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                        throw error;
                    }
                    authenticateServerGroupClass = serviceTypeClass;
                }
                fRealService = (IAuthenticateServerGroup)MessageServiceFactory.getServiceSafe(po, serviceTypeClass);
            }
        }
        return fRealService.authenticateAndGetHubName(null, groupName, credential, hostName, isengardProtocolVersion);
    }


}
