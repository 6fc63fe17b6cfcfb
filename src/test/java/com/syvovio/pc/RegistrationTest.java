package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import standin.LicenceFtpStandIn;

/** Registration, against the licence server's stand-in on 21, which refuses every login. */
class RegistrationTest {

	@Test
	void registrationIsRefusedByTheLicenceServer() throws Exception {
		Peers.daemon(() -> {
			try {
				LicenceFtpStandIn.main(new String[] { "21" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 21)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		RegistrationManager manager = new RegistrationManager();
		// RegistrationManager does its check on a background thread, so the test polls
		// initialized.
		assertTrue(Peers.await(() -> manager.initialized));
		assertEquals("127.0.0.1", manager.ftpHost);
		assertFalse(manager.registered);
		assertEquals(1, manager.submitRegistration(manager.physicalAddress, manager.secondaryPhysicalAddress, "ANY-CODE"));
	}
}
