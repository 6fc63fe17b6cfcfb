/*
 * Stand-in for a TV (a device): answers the PC's search on UDP 7766 with "tv:NAME/7766", takes the
 * PC's commands on TCP 7766 and prints them, fetches what it is told to play from the PC's file
 * server, answers "online" with "lineon", and sends "pictureok" after a picture.
 * Usage: java -cp target/classes standin.TvStandIn [NAME]   (NAME: SMART, ANDROID, SETBOX, LCD ...)
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class TvStandIn {

	public static void main(String[] args) throws Exception {
		final String name = args.length > 0 ? args[0] : "SMART";
		new Thread(() -> answerSearch(name)).start();
		ServerSocket server = new ServerSocket(7766);
		System.out.println("TV " + name + " waiting on 7766");
		while (true) {
			Socket pc = server.accept();
			System.out.println("PC connected: " + pc.getInetAddress().getHostAddress());
			new Thread(() -> serve(pc)).start();
		}
	}

	private static void answerSearch(String name) {
		try (DatagramSocket socket = new DatagramSocket(7766)) {
			byte[] buf = new byte[100];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				System.out.println("search: " + new String(buf, 0, packet.getLength()) + " from " + packet.getAddress().getHostAddress());
				// the PC listens on 7766 only after it has sent: answer a moment later
				Thread.sleep(200);
				byte[] reply = ("tv:" + name + "/7766").getBytes();
				socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 7766));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void serve(Socket pc) {
		try {
			InputStream in = pc.getInputStream();
			OutputStream out = pc.getOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				String message = new String(buf, 0, len, "UTF-8");
				System.out.println("received: " + message);
				if (message.equals("online"))
					out.write("lineon".getBytes());
				int url = message.indexOf("/URL:");
				if (message.startsWith("TVSHARE:") && url != -1) {
					fetch(message.substring(url + 5));
					// pictureok is sent once the fetch ends, whatever status it returned.
					if (message.startsWith("TVSHARE:2"))
						out.write("pictureok".getBytes());
				}
			}
			System.out.println("PC closed the connection");
		} catch (Exception e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}

	/**
	 * Only counts the fetched bytes and drops them; nothing is shown or played.
	 */
	private static void fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			int status = connection.getResponseCode();
			InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			long count = 0;
			byte[] buf = new byte[8192];
			int len;
			while (body != null && (len = body.read(buf)) > 0)
				count += len;
			System.out.println("fetched " + url + ": " + status + ", " + count + " bytes");
		} catch (Exception e) {
			System.out.println("fetch failed " + url + ": " + e);
		}
	}
}
