package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.WebStandIn;

/**
 * Network check and TV keep-alive. NetworkMonitor reaches its hosts through the JVM's
 * proxy settings: the web stand-in, or a closed port. It ends offline, as the other tests want it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest {
	private static int webPort, closedPort;

	@BeforeAll
	static void start() throws Exception {
		Peers.start();
		webPort = freePort();
		// Both ports are found free and then released. Nothing listens on closedPort, so
		// connections to it are refused.
		closedPort = freePort();
		Peers.daemon(() -> {
			try {
				WebStandIn.main(new String[] { "" + webPort });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		Peers.daemon(new NetworkMonitor());
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void probeThrough(int port, boolean online) throws Exception {
		System.setProperty("http.proxyPort", "" + port);
		assertTrue(Peers.await(() -> NetworkMonitor.isOnline() == online));
	}

	@Test
	@Order(1)
	void keepAliveEchoesLineonPassesPictureokAndPromptsWhenSilent() throws Exception {
		// The monitor must be online before the TV keep-alive is checked.
		probeThrough(webPort, true);
		Socket tv = Peers.connectTv("SMART");
		tv.getOutputStream().write("lineon".getBytes());
		assertEquals("lineon", Peers.read(tv, "lineon"));
		tv.getOutputStream().write("pictureok".getBytes());
		assertTrue(Peers.await(() -> PCShare.pictureShown));
		// four reads of 4 s with nothing from the TV
		assertEquals("online", Peers.read(tv, "online"));
	}

	@Test
	@Order(2)
	void monitorFollowsTheProbedHosts() throws Exception {
		probeThrough(webPort, true);
		// Switches back and forth to show the monitor follows each change, not only the first one.
		probeThrough(closedPort, false);
		probeThrough(webPort, true);
		// a host that takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// A socket that accepts but never answers must also count as offline. It is the last
			// probe, so the monitor stays offline.
			probeThrough(silent.getLocalPort(), false);
		}
	}
}
