package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Search, choose, play and remote keys. */
class TvTest {

	@BeforeEach
	void start() throws Exception {
		Peers.start();
	}

	// 搜索 runs while the test, as the TVs, sends the replies to 127.0.0.1:7766
	private void search(String... replies) throws Exception {
		Thread t = new Thread(() -> Peers.press(1, "搜索"));
		t.start();
		// Waits a second so the search is listening before the replies are sent.
		Thread.sleep(1000);
		try (DatagramSocket tv = new DatagramSocket()) {
			for (String reply : replies)
				tv.send(new DatagramPacket(reply.getBytes(), reply.length(), InetAddress.getByName("127.0.0.1"), 7766));
		}
		// The search ends by itself, so joining it finishes the test's part.
		t.join(30000);
	}

	@Test
	void searchWithOneTvConnectsToIt() throws Exception {
		search("tv:SMART/7766");
		// TV rows are numbered from 00, while favourites start at 01.
		assertEquals(Arrays.asList(" 00  SMART[127.0.0.1]"), MainFrame.tvLabels);
		assertEquals("当前连接电视：SMART[127.0.0.1]", MainFrame.statusLabel.getText());
		assertEquals("SMART", PCShare.strSerialNum);
		assertNotNull(Peers.acceptTv());
		assertTrue(MainFrame.log.endsWith("连接成功!\r\n"));
	}

	@Test
	void searchListsSeveralTvsAndSkipsAMalformedReply() throws Exception {
		// "garbage" lacks the kind/port shape and is dropped. Text before ':' and after '/' is
		// ignored, so "x:ANDROID/y" is listed.
		search("tv:SMART/1", "garbage", "x:ANDROID/y");
		assertEquals(Arrays.asList(" 00  SMART[127.0.0.1]", " 01  ANDROID[127.0.0.1]"), MainFrame.tvLabels);
		// With more than one TV found, none is connected to on its own.
		assertNull(PCShare.tvIp);
		assertFalse(PCShare.bTVSearch);
	}

	@Test
	void choosingATvConnectsToIt() throws Exception {
		MainFrame.tvEntries.add(new DeviceEntry("127.0.0.1", "SMART[127.0.0.1]"));
		MainFrame.tvEntries.add(new DeviceEntry("127.0.0.1", "ANDROID[127.0.0.1]"));
		MainFrame.tvLabels.addAll(Arrays.asList(" 00  SMART[127.0.0.1]", " 01  ANDROID[127.0.0.1]"));
		MainFrame.tvList.setListData(MainFrame.tvLabels);
		MainFrame.tvList.setSelectedIndex(1);
		assertEquals("ANDROID", PCShare.strSerialNum);
		assertEquals("当前连接电视：ANDROID[127.0.0.1]", MainFrame.statusLabel.getText());
		assertNotNull(Peers.acceptTv());
		MainFrame.tvList.clearSelection();
		// Clearing the selection reports index -1, which is ignored and does not start a new
		// connection.
		assertFalse(PCShare.bTVSearch);
	}

	@Test
	void playSendsTheFileAndTheTvFetchesIt(@TempDir Path dir) throws Exception {
		Path pic = Files.write(dir.resolve("pic.jpg"), new byte[] { 1, 2, 3, 4, 5 });
		// what 播放 sets once its file dialog has a file
		PCShare.serverPrefix = dir + "/";
		PCShare.filePath = "pic.jpg";
		// with no TV connected yet nothing is sent, and the TV connected after gets the file
		PCShare.socket = null;
		PCShare.fileReady = true;
		assertTrue(Peers.await(() -> !PCShare.fileReady));
		Socket tv = Peers.connectTv("SMART");
		PCShare.fileReady = true;
		String url = "http://127.0.0.1:7676/" + pic;
		assertEquals("TVSHARE:2/URL:" + url, Peers.read(tv, "TVSHARE:2/URL:" + url));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(Files.readAllBytes(pic), c.getInputStream().readAllBytes());
	}

	@Test
	void playCommandEncodesAndSendsTheKeyByTvKind() throws Exception {
		Socket tv = Peers.connectTv("SMART");
		String url = "/URL:http://127.0.0.1:7676/";
		// SMART and SETBOX get a leading code and a URL-encoded path (space as +, ':' as %3A, '\'
		// as %5C). ANDROID and LCD get forward slashes and a plain space. The digit after TVSHARE
		// follows the file type.
		play(tv, "SMART", "s 1.mp3", "16TVSHARE:3" + url + "C%3A%5Cm%5Cs+1.mp3");
		play(tv, "SETBOX", "v.mkv", "76TVSHARE:4" + url + "C%3A%5Cm%5Cv.mkv");
		play(tv, "ANDROID", "s 1.mp3", "TVSHARE:3" + url + "C:/m/s 1.mp3");
		play(tv, "LCD", "v.mkv", "TVSHARE:4" + url + "C:/m/v.mkv");
	}

	private static void play(Socket tv, String kind, String file, String expected) throws Exception {
		PCShare.strSerialNum = kind;
		PCShare.serverPrefix = "C:\\m\\";
		PCShare.filePath = file;
		PCShare.fileReady = true;
		assertEquals(expected, Peers.read(tv, expected));
	}

	@Test
	void remoteKeysWriteTheirCodes() {
		ByteArrayOutputStream tv = new ByteArrayOutputStream();
		PCShare.outOs = tv;
		Peers.press(2, "上", "下", "左", "右", "OK", "返回", "菜单", "输入法", "节目加", "节目减");
		Peers.press(20, "1", "2", "3", "4", "5", "6", "7", "8", "9", "0");
		// Codes are written with no separator, so the expected string is every key's code in press
		// order.
		assertEquals("18192021222417522930" + "1234567890", tv.toString());
	}

	@Test
	void homeKeyDependsOnTvKind() {
		ByteArrayOutputStream tv = new ByteArrayOutputStream();
		PCShare.outOs = tv;
		PCShare.strSerialNum = "ANDROID";
		Peers.press(2, "主场景");
		PCShare.strSerialNum = "SMART";
		Peers.press(2, "主场景");
		// The same 主场景 key writes a different code for ANDROID than for SMART.
		assertEquals("6576", tv.toString());
	}

	@Test
	void modelNamesGiveTheTvKind() {
		assertEquals("ANDROID", MainFrame.modelToType("Android TV[10.0.0.2]"));
		assertEquals("SMART", MainFrame.modelToType("smart-55"));
		assertEquals("SETBOX", MainFrame.modelToType("SetBox"));
		assertEquals("LCD", MainFrame.modelToType("LCD32"));
		// A name with no known type gives "".
		assertEquals("", MainFrame.modelToType("Sony"));
	}
}
