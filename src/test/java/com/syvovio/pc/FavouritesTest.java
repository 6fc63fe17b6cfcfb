/*
 * These tests drive favourites through Peers.press, just as the buttons would, against a TV played
 * by Peers.connectTv. They check the numbering, deletion, previous and next with wrap-round, loop
 * play, and that favourites saved on close are read back at start. Closing runs this class's main
 * in a separate JVM, since the close is expected to end the process.
 */
package com.syvovio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Favourites, kept across a restart, and closing the window. */
class FavouritesTest {

	@BeforeEach
	void start() throws Exception {
		Peers.start();
	}

	// 收藏 of each file as the one just played
	private static void collect(String... names) {
		for (String name : names) {
			// The URL drops the backslashes: C:\p\ plus a.jpg is expected as /C:/p/a.jpg.
			PCShare.serverPrefix = "C:\\p\\";
			PCShare.filePath = name;
			Peers.press(2, "收藏");
		}
	}

	private static void assertSent(Socket tv, String name) throws Exception {
		String command = "TVSHARE:2/URL:http://127.0.0.1:7676/C:/p/" + name;
		// Peers.read reads exactly as many bytes as command holds, waiting up to 30 s.
		assertEquals(command, Peers.read(tv, command));
	}

	@Test
	void collectedFavouritesAreNumberedAndTheNextIsSent() throws Exception {
		Socket tv = Peers.connectTv("SMART");
		collect("a.jpg", "b.jpg", "c.jpg");
		assertEquals(Arrays.asList(" 01  a.jpg", " 02  b.jpg", " 03  c.jpg"), MainFrame.favLabels);
		MainFrame.favList.setSelectedIndex(0);
		// From index 0, "下一张" selects index 1 and sends b.jpg to the TV.
		Peers.press(1, "下一张");
		assertEquals(1, MainFrame.favList.getSelectedIndex());
		assertSent(tv, "b.jpg");
	}

	@Test
	void deleteAndClearKeepTheListsInStep() {
		collect("a.jpg", "b.jpg", "c.jpg");
		MainFrame.favList.setSelectedIndex(1);
		Peers.press(0, "删除");
		// Deleting does not renumber the labels: c.jpg keeps 03.
		assertEquals(Arrays.asList(" 01  a.jpg", " 03  c.jpg"), MainFrame.favLabels);
		assertEquals(MainFrame.favLabels, Collections.list(MainFrame.favModel.elements()));
		assertEquals("c.jpg", MainFrame.favorites.get(1).getLabel());
		Peers.press(0, "清空");
		assertTrue(MainFrame.favorites.isEmpty() && MainFrame.favLabels.isEmpty() && MainFrame.favModel.isEmpty());
	}

	@Test
	void deleteRemovesEveryEntryOfTheNameAndKeepsTheListsInStep() throws Exception {
		// a fav.dat can hold a name more than once
		String[] names = { "a.jpg", "b.jpg", "b.jpg", "c.jpg", "b.jpg" };
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("fav.dat"))) {
			os.writeInt(names.length);
			for (String name : names)
				os.writeObject(new DeviceEntry("C:\\p\\", name));
		}
		MainFrame.readFavorites();
		MainFrame.favList.setSelectedIndex(1);
		Peers.press(0, "删除");
		// Selecting index 1 (b.jpg) removes all three b.jpg entries. The rest keep their file
		// numbers, 01 and 04, which leaves two entries.
		assertEquals(Arrays.asList(" 01  a.jpg", " 04  c.jpg"), MainFrame.favLabels);
		assertEquals(MainFrame.favLabels, Collections.list(MainFrame.favModel.elements()));
		assertEquals(2, MainFrame.favorites.size());
	}

	@Test
	void previousAndNextWrapRound() throws Exception {
		Socket tv = Peers.connectTv("SMART");
		collect("a.jpg", "b.jpg", "c.jpg");
		MainFrame.favList.setSelectedIndex(0);
		// From index 0, "上一张" wraps to the last index, 2. "下一张" from 2 then wraps back to 0.
		Peers.press(1, "上一张");
		assertEquals(2, MainFrame.favList.getSelectedIndex());
		assertSent(tv, "c.jpg");
		Peers.press(1, "下一张");
		assertEquals(0, MainFrame.favList.getSelectedIndex());
		assertSent(tv, "a.jpg");
	}

	@Test
	void loopMovesOnAtEachPictureok() throws Exception {
		Socket tv = Peers.connectTv("SMART");
		collect("a.jpg", "b.jpg");
		// "循环" relabels the button "结束播放" and sends the first favourite; pressing the new label
		// ends the loop.
		Peers.press(0, "循环");
		assertEquals("结束播放", MainFrame.loopButton.getText());
		assertSent(tv, "a.jpg");
		PCShare.pictureShown = true;// what the keep-alive sets at pictureok
		assertSent(tv, "b.jpg");
		Peers.press(0, "结束播放");
		assertEquals("循环", MainFrame.loopButton.getText());
	}

	@Test
	void backStopsTheLoop() throws Exception {
		Socket tv = Peers.connectTv("SMART");
		collect("a.jpg", "b.jpg");
		Peers.press(0, "循环");
		assertSent(tv, "a.jpg");
		Peers.press(2, "返回");
		assertEquals("循环", MainFrame.loopButton.getText());
		PCShare.pictureShown = true;// a pictureok after 返回 moves nothing on
		// If pictureShown is still true after the wait, nothing consumed it, so the loop did not
		// move on.
		Thread.sleep(500);
		assertTrue(PCShare.pictureShown);
	}

	// The program closing its window, in a JVM of its own, from the folder the tests run in.
	public static void main(String[] args) throws Exception {
		// With a port in args[0], the child first opens the TV socket that closing must then shut.
		// The 60 s sleep keeps a child that did not exit alive past the parent's 30 s wait.
		collect("a.jpg", "b.mp3");
		if (args.length > 0)
			PCShare.socket = new Socket("127.0.0.1", Integer.parseInt(args[0]));
		new ExitHandler().windowClosing(null);
		Thread.sleep(60000);// still here: the program did not end
	}

	private static Process close(String... args) throws Exception {
		// Deleting fav.dat first means any fav.dat found afterwards was written by the child.
		new File("fav.dat").delete();
		String java = System.getProperty("java.home") + "/bin/java";
		String[] command = { java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				FavouritesTest.class.getName() };
		List<String> line = new ArrayList<>(Arrays.asList(command));
		line.addAll(Arrays.asList(args));
		// inheritIO puts the child's output in the test output.
		return new ProcessBuilder(line).inheritIO().start();
	}

	@Test
	void favouritesSavedOnCloseAreReadBackAtStart() throws Exception {
		assertTrue(close().waitFor(30, TimeUnit.SECONDS));
		MainFrame.readFavorites();
		assertEquals(Arrays.asList(" 01  a.jpg", " 02  b.mp3"), MainFrame.favLabels);
		// getAddress holds the directory the favourite was collected with.
		assertEquals("C:\\p\\", MainFrame.favorites.get(1).getAddress());
		assertEquals(MainFrame.favLabels, Collections.list(MainFrame.favModel.elements()));
	}

	@Test
	void closingSavesClosesTheTvSocketAndEnds() throws Exception {
		try (ServerSocket tvServer = new ServerSocket(0)) {
			Process pc = close("" + tvServer.getLocalPort());
			tvServer.setSoTimeout(30000);
			Socket tv = tvServer.accept();
			assertTrue(pc.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, pc.exitValue());
			// A read of -1 means the child closed its end of the TV connection before exiting.
			assertEquals(-1, tv.getInputStream().read());
			assertTrue(new File("fav.dat").length() > 0);
		}
	}
}
