/*
 * These tests speak raw HTTP to the program's file server on port 7676, which Peers.start runs.
 * The test files hold 100 bytes valued 0 to 99 and sit in JUnit temp directories. The checks cover
 * that only files under PCShare.serverPrefix are served, that a Range request gets 206 with the
 * rest of the file, that a missing file gets 404, and that a request thread ends when its client
 * leaves.
 */
package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file server on 7676. */
class FileServerTest {

	@BeforeEach
	void start() throws Exception {
		Peers.start();
	}

	static String get(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 7676)) {
			// One CRLF is appended, so a request string that ends in "\r\n" ends its headers with
			// a blank line.
			s.getOutputStream().write((request + "\r\n").getBytes("ISO-8859-1"));
			s.setSoTimeout(10000);
			// This reads until the server closes the connection; after 10 s of silence it throws
			// instead.
			return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
		}
	}

	private static Path file(Path dir, String name) throws Exception {
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		return Files.write(dir.resolve(name), bytes);
	}

	private static String body(Path f, int from) throws Exception {
		// For example, from 10 gives the 90 chars of bytes 10 to 99.
		return new String(Files.readAllBytes(f), from, 100 - from, "ISO-8859-1");
	}

	@Test
	void getServesTheSharedFileAndNoOther(@TempDir Path dir, @TempDir Path other) throws Exception {
		Path f = file(dir, "a.jpg");
		// what 播放 sets once its file dialog has a file
		PCShare.serverPrefix = dir + "/";
		String reply = get("GET " + f + " HTTP/1.1\r\nHost: pc\r\n");
		assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"), reply);
		assertTrue(reply.contains("Content-Length:100\r\n"));
		assertTrue(reply.endsWith("\r\n\r\n" + body(f, 0)));
		// The file exists but lies outside serverPrefix, so the server answers 404, with an
		// HTTP/1.0 status line.
		reply = get("GET " + file(other, "b.jpg") + " HTTP/1.1\r\nHost: pc\r\n");
		assertTrue(reply.startsWith("HTTP/1.0 404 Not Found\r\n"), reply);
	}

	@Test
	void rangeGives206WithTheRestAndAMissingFileGives404(@TempDir Path dir) throws Exception {
		Path f = file(dir, "v.mp4");
		PCShare.serverPrefix = dir + "/";
		// a second connection of the TV's, open while the ranged request is served
		try (Socket other = new Socket("127.0.0.1", 7676)) {
			String reply = get("GET " + f + " HTTP/1.1\r\nHost: pc\r\nRange: bytes=10-\r\n");
			// "bytes=10-" on a 100-byte file gives the range 10-99/100 and a Content-Length of 90.
			assertTrue(reply.startsWith("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 10-99/100\r\n"), reply);
			assertTrue(reply.contains("Content-Length:90\r\n") && reply.endsWith("\r\n\r\n" + body(f, 10)), reply);
			// This connection opened before the ranged request and is served only after it, so one
			// pending connection must not block the server.
			other.getOutputStream().write(("GET " + f + " HTTP/1.1\r\nHost: pc\r\n\r\n").getBytes("ISO-8859-1"));
			other.setSoTimeout(10000);
			reply = new String(other.getInputStream().readAllBytes(), "ISO-8859-1");
			assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("\r\n\r\n" + body(f, 0)), reply);
		}
		String reply = get("GET " + dir.resolve("none.mp4") + " HTTP/1.1\r\nHost: pc\r\n");
		assertTrue(reply.startsWith("HTTP/1.0 404 Not Found\r\n"), reply);
	}

	@Test
	void aClientThatLeavesMidRequestEndsItsThread(@TempDir Path dir) throws Exception {
		PCShare.serverPrefix = dir + "/";
		// Eleven header lines with no blank line leave the server still reading headers when the
		// clients leave.
		String lines = "GET " + file(dir, "a.jpg") + " HTTP/1.1\r\n" + "X-Header: 1\r\n".repeat(11);
		try (Socket closes = new Socket("127.0.0.1", 7676); Socket resets = new Socket("127.0.0.1", 7676)) {
			closes.getOutputStream().write(lines.getBytes("ISO-8859-1"));
			resets.getOutputStream().write(lines.getBytes("ISO-8859-1"));
			Thread.sleep(500);
			// A linger of 0 makes close reset the connection, while the other socket closes
			// normally; both threads must end.
			resets.setSoLinger(true, 0);
		}
		assertTrue(Peers.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RequestThread)));
	}
}
