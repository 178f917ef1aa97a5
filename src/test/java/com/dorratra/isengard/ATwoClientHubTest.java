package com.dorratra.isengard;

import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.StandInServerHub;

import org.junit.After;
import org.junit.Before;

/**
 * A stand-in server hub on an ephemeral port of 127.0.0.1 and two client hubs connected to it with the given login,
 * with a post office each (created once connected, as the hubs take their names from the server).
 */
public abstract class ATwoClientHubTest
{
	/**
	 * The server and both client hubs share this login.
	 */
	private final String fLogin;
	protected final StandInServerHub fServer;
	protected final PostOfficeHub fHubA = HubTestSupport.newClientHub();
	protected final PostOfficeHub fHubB = HubTestSupport.newClientHub();
	protected PostOffice fA;
	protected PostOffice fB;

	protected ATwoClientHubTest(String login)
	{
		fLogin = login;
		fServer = HubTestSupport.newServer(login);
	}

	@Before
	public void connectClientHubs() throws Exception
	{
		// Port 0 lets the system choose a port. listen returns the port that was chosen.
		int port = fServer.listen(0, true);
		fHubA.connectToServerHub(10000, fLogin, "secret", HubTestSupport.locator(port));
		fHubB.connectToServerHub(10000, fLogin, "secret", HubTestSupport.locator(port));
		fA = fHubA.getOrCreatePostOffice("A");
		fB = fHubB.getOrCreatePostOffice("B");
	}

	@After
	public void closeHubs()
	{
		// Clients close before the server they are connected to.
		fHubB.close();
		fHubA.close();
		fServer.close();
	}
}
