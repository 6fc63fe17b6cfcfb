package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file server on 7676 (J5). */
class FileServerTest {

	@BeforeEach
	void start() throws Exception {
		Peers.start();
	}

	static String get(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 7676)) {
			s.getOutputStream().write((request + "\r\n").getBytes("ISO-8859-1"));
			s.setSoTimeout(10000);
			return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
		}
	}

	private static Path file(Path dir, String name) throws Exception {
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		return Files.write(dir.resolve(name), bytes);
	}

	@Test
	void getServesTheFile(@TempDir Path dir) throws Exception {
		Path f = file(dir, "a.jpg");
		String reply = get("GET " + f + " HTTP/1.1\r\nHost: pc\r\n");
		assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"), reply);
		assertTrue(reply.contains("Content-Length:100\r\n"));
		assertTrue(reply.endsWith("\r\n\r\n" + new String(Files.readAllBytes(f), "ISO-8859-1")));
	}

	@Test
	void rangeGives206AndAMissingFileGives404(@TempDir Path dir) throws Exception {
		Path f = file(dir, "v.mp4");
		String reply = get("GET " + f + " HTTP/1.1\r\nHost: pc\r\nRange: bytes=10-\r\n");
		assertTrue(reply.startsWith("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 10-99/100\r\n"), reply);
		reply = get("GET " + dir.resolve("none.mp4") + " HTTP/1.1\r\nHost: pc\r\n");
		assertTrue(reply.startsWith("HTTP/1.0 404 Not Found\r\n"), reply);
	}
}
