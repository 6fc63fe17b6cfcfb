/*
 * Stand-in for a phone (a device): sends "phone" to the PC's UDP 6677 and prints the name that comes
 * back on its own UDP 6677, then keeps one TCP connection to the PC's 6677, sends each line typed on
 * standard input as one message (no line end) and prints each reply.
 * Usage: java -cp target/classes standin.PhoneStandIn PC_ADDRESS
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class PhoneStandIn {

	public static void main(String[] args) throws Exception {
		InetAddress pc = InetAddress.getByName(args.length > 0 ? args[0] : "10.66.0.1");
		try (DatagramSocket udp = new DatagramSocket(6677)) {
			udp.setSoTimeout(2000);
			byte[] buf = new byte[100];
			while (true) {
				udp.send(new DatagramPacket("phone".getBytes(), 5, pc, 6677));
				DatagramPacket reply = new DatagramPacket(buf, buf.length);
				try {
					udp.receive(reply);
					System.out.println("PC name: " + new String(buf, 0, reply.getLength()));
					break;
				} catch (SocketTimeoutException e) {
					System.out.println("no answer yet, sending phone again");
				}
			}
		}
		Socket socket = null;
		// the PC starts its remote server after the first phone: try until it answers
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(pc, 6677);
			} catch (Exception e) {
				if (i >= 20)
					throw e;
				Thread.sleep(500);
			}
		}
		System.out.println("connected to " + pc.getHostAddress() + ":6677");
		InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				byte[] buf = new byte[65536];
				int len;
				while ((len = in.read(buf)) > 0)
					System.out.println("reply: " + new String(buf, 0, len, "UTF-8"));
			} catch (Exception e) {
				System.out.println("connection ended: " + e.getMessage());
			}
		});
		reader.setDaemon(true);
		reader.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = stdin.readLine()) != null) {
			socket.getOutputStream().write(line.getBytes("UTF-8"));
			socket.getOutputStream().flush();
		}
		Thread.sleep(1000);
		socket.close();
	}
}
