package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone: its announcement on UDP 6677 and the remote server on TCP 6677. */
class PhoneTest {

	@BeforeEach
	void start() throws Exception {
		Peers.start();
	}

	@Test
	void phoneAnnouncingItselfGetsTheHostName() throws Exception {
		InetAddress phoneIp = InetAddress.getByName("127.0.0.2");
		// One-element arrays let the thread and the security manager set values the test reads
		// afterwards.
		DatagramSocket[] phone = new DatagramSocket[1];
		PhoneSearcher searcher = new PhoneSearcher();
		boolean[] connected = new boolean[1];
		Thread pc = new Thread(() -> connected[0] = searcher.waitForPhone());
		// The phone's 6677 is on this machine too: it can be bound only once the PC has let go of its
		// own 6677, and before the PC answers from a new socket, whose bind the manager sees.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkListen(int port) {
				// A listen check on port 0 from the PC thread, before the phone is bound, is the
				// bind of the PC's reply socket.
				if (port == 0 && Thread.currentThread() == pc && phone[0] == null) {
					try {
						phone[0] = new DatagramSocket(6677, phoneIp);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		pc.start();
		try (DatagramSocket sender = new DatagramSocket(0, phoneIp)) {
			// Announces every 200 ms, up to 50 times (10 s), and stops once the phone's socket is
			// bound.
			for (int i = 0; i < 50 && phone[0] == null; i++) {
				sender.send(new DatagramPacket("phone".getBytes(), 5, InetAddress.getByName("127.0.0.1"), 6677));
				Thread.sleep(200);
			}
			pc.join(5000);
		} finally {
			// The manager is removed even if the announcing fails, so later tests run without it.
			System.setSecurityManager(null);
		}
		assertTrue(connected[0]);
		assertEquals(phoneIp, searcher.phoneAddress);
		byte[] buf = new byte[100];
		DatagramPacket reply = new DatagramPacket(buf, buf.length);
		phone[0].setSoTimeout(5000);
		phone[0].receive(reply);
		phone[0].close();
		// The PC answers the announcement with its host name.
		assertEquals("pc-test", new String(buf, 0, reply.getLength()));
	}

	private static String send(Socket phone, String message) throws Exception {
		phone.getOutputStream().write(message.getBytes("UTF-8"));
		byte[] buf = new byte[4096];
		phone.setSoTimeout(10000);
		// Only one read is taken, so the reply is whatever arrived in it.
		return new String(buf, 0, phone.getInputStream().read(buf), "UTF-8");
	}

	@Test
	void phoneBrowsesFoldersAndPlaysAFileOnTheTv(@TempDir Path base) throws Exception {
		// Windows paths: the server adds "\" to every folder it opens, so here a folder it opens is
		// named with a trailing backslash, and a file chosen in u\ is named u\a.jpg\ beside it.
		Path u = Files.createDirectories(base.resolve("t").resolve("u\\"));
		Files.createFile(u.resolve("a.jpg"));
		Files.createFile(u.resolve("notes.txt"));
		Files.createDirectory(u.resolve("sub"));
		Files.createFile(base.resolve("t").resolve("u\\a.jpg\\"));
		Files.createFile(Files.createDirectory(base.resolve("t\\")).resolve("b.mp3"));
		Socket tv = Peers.connectTv("SMART");
		// The folder is given with forward slashes, and the server adds "\" to the folders it
		// opens.
		String dir = base + "/t/u";
		try (Socket phone = new Socket("127.0.0.1", 6677)) {
			assertTrue(send(phone, "TVIP:127.0.0.1").startsWith("ROOT:"));
			String list = send(phone, "PATH:" + dir);
			assertTrue(list.startsWith("PATH:"), list);
			// The names are split on '*', and notes.txt is not listed. The order is not fixed, so
			// they are compared as sets.
			assertEquals(new HashSet<>(Arrays.asList("a.jpg", "sub")), new HashSet<>(Arrays.asList(list.substring(5).split("\\*"))));
			// a name that isn't there gets no answer and leaves the folder as it was
			phone.getOutputStream().write("PATH:none".getBytes("UTF-8"));
			Thread.sleep(500);
			assertEquals("FILEOK", send(phone, "PATH:a.jpg"));
			String command = "TVSHARE:2/URL:http://127.0.0.1:7676/" + dir + "/a.jpg";
			assertEquals(command, Peers.read(tv, command));
			// BACKTRACE goes up to t\ and lists b.mp3, ending with '*'.
			assertEquals("PATH:b.mp3*", send(phone, "BACKTRACE"));
		}
	}

	@Test
	void aTvThatIsNotFoundOrABadMessageLeavesTheServerServing(@TempDir Path base) throws Exception {
		Path u = Files.createDirectories(base.resolve("u\\"));
		Files.createFile(u.resolve("a.jpg"));
		Files.createFile(base.resolve("u\\a.jpg\\"));
		try (Socket phone = new Socket("127.0.0.1", 6677)) {
			send(phone, "TVIP:127.0.0.3");
			send(phone, "PATH:" + base + "/u");
			phone.getOutputStream().write("PATH:a.jpg".getBytes("UTF-8"));
			// three searches for the TV, each given up after its replies time out
			phone.setSoTimeout(60000);
			assertEquals("FILEOK", new String(phone.getInputStream().readNBytes(6), "UTF-8"));
			// The failed search leaves no TV address set.
			assertNull(PCShare.tvIp);
			// A malformed percent escape, sent as the last message before the connection closes.
			phone.getOutputStream().write("PATH:%zz".getBytes("UTF-8"));
		}
		try (Socket phone = new Socket("127.0.0.1", 6677)) {
			// A new connection getting its answer shows the server kept serving.
			assertEquals("LINEON", send(phone, "LINEON"));
		}
	}

	@Test
	void emptyPathLineonAndTheFileServerFallback(@TempDir Path dir) throws Exception {
		Path f = Files.write(dir.resolve("film.jpg"), "picture".getBytes());
		try (Socket phone = new Socket("127.0.0.1", 6677)) {
			// An empty PATH is answered with pathnull.
			assertEquals("pathnull", send(phone, "PATH:"));
			assertEquals("LINEON", send(phone, "LINEON"));
			phone.getOutputStream().write(("CFILEPATH:" + f).getBytes("UTF-8"));
			// CFILEPATH gets no reply, so the test waits until the file server holds the path.
			assertTrue(Peers.await(() -> f.toString().equals(PCShare.fileServer.cfilePath)));
		}
		// a name the server can't open falls back to the path the phone gave, when it holds what follows '?'
		String reply = FileServerTest.get("GET /nothing?film.jpg HTTP/1.1\r\nHost: pc\r\n");
		assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("picture"), reply);
	}
}
