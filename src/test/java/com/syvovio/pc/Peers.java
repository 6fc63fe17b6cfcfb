package com.syvovio.pc;

import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * The program's own loops, started once as PCShare.main starts them (without the window), a TV
 * that the test plays (a plain ServerSocket on 7766), and the reset of the static state.
 */
final class Peers {
	private static ServerSocket tvServer;

	static synchronized void start() throws Exception {
		// reset runs on every call, but the loops and the TV server start only once, since their
		// ports stay bound for the life of the JVM.
		reset();
		if (tvServer != null)
			return;
		PCShare.strLclIP = "127.0.0.1";
		PCShare.strHostName = "pc-test";
		PCShare.phoneMonitor = new RegistrationManager();
		PCShare.fileServer = new HttpFileServer();
		daemon(new PCShare());
		daemon(PCShare.fileServer);
		daemon(new RemoteControlServer());
		// Each accept throws after 5 s with no connection, so acceptTv never blocks for good.
		tvServer = new ServerSocket(7766);
		tvServer.setSoTimeout(5000);
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void reset() {
		// Restores the static state each test starts from. The favourite and TV lists are emptied
		// together so they stay in step.
		PCShare.running = true;
		PCShare.tvIp = null;
		PCShare.strSerialNum = "";
		PCShare.filePath = null;
		PCShare.serverPrefix = null;
		PCShare.bTVSearch = false;
		PCShare.fileReady = false;
		PCShare.pictureShown = false;
		MainFrame.log = "";
		MainFrame.statusLabel.setText("");
		MainFrame.favorites.clear();
		MainFrame.favLabels.clear();
		MainFrame.favModel.clear();
		MainFrame.favList.setListData(MainFrame.favLabels);
		MainFrame.tvEntries.clear();
		MainFrame.tvLabels.clear();
		MainFrame.tvModel.clear();
		MainFrame.tvList.setListData(MainFrame.tvLabels);
	}

	// 请求连接电视（与选中电视相同），返回电视一端的连接
	static Socket connectTv(String kind) throws Exception {
		Socket old = PCShare.socket;
		PCShare.tvIp = "127.0.0.1";
		PCShare.strSerialNum = kind;
		PCShare.bTVSearch = true;
		// until the program holds its new socket, a connection of an earlier test left unaccepted passes as current
		await(() -> !PCShare.bTVSearch && PCShare.socket != old);
		return acceptTv();
	}

	// the connection that is the program's current TV socket; an older one it has closed is skipped
	static Socket acceptTv() throws Exception {
		while (true) {
			Socket tv = tvServer.accept();
			// Gives the program up to 2 s (100 × 20 ms) to store the socket that this connection
			// belongs to.
			for (int i = 0; i < 100 && !current(tv); i++)
				Thread.sleep(20);
			if (current(tv))
				return tv;
		}
	}

	private static boolean current(Socket tv) {
		Socket pc = PCShare.socket;
		// Matched by port: the program's local port is the remote port seen from the TV's end.
		return pc != null && pc.getLocalPort() == tv.getPort();
	}

	// 按模式按下按钮，每个模式一个ControlListener，与主界面相同
	static void press(int mode, String... commands) {
		ControlListener listener = new ControlListener(mode);
		for (String command : commands)
			listener.actionPerformed(new ActionEvent(MainFrame.favList, ActionEvent.ACTION_PERFORMED, command));
	}

	// waits up to 20 s for what the program does on another thread
	static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		// Checked once more after the loop, so a condition met during the last sleep still counts.
		return done.getAsBoolean();
	}

	// reads exactly as many bytes as expected holds
	static String read(Socket s, String expected) throws Exception {
		byte[] want = expected.getBytes("UTF-8");
		byte[] got = new byte[want.length];
		// Waits up to 30 s per read, which covers the keep-alive's silent periods.
		s.setSoTimeout(30000);
		InputStream in = s.getInputStream();
		int n = 0;
		while (n < got.length) {
			int r = in.read(got, n, got.length - n);
			// Stops at end of stream and returns fewer bytes, so a failed assertion shows what did
			// arrive.
			if (r < 0)
				break;
			n += r;
		}
		return new String(got, 0, n, "UTF-8");
	}
}
