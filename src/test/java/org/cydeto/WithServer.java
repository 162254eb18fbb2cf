package org.cydeto;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** Starts the stand-in server before each test and stops it after. */
public abstract class WithServer {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
