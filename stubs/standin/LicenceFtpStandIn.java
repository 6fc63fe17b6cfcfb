/*
 * Stand-in for the licence (registration) server: an FTP server that greets and refuses every
 * login with 530. It never lets a registration code pass.
 * Usage: java -cp target/classes standin.LicenceFtpStandIn [PORT]   (default 21)
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenceFtpStandIn {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 21);
		System.out.println("licence FTP server on " + server.getLocalPort() + ", refusing every login");
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void serve(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
			OutputStream out = c.getOutputStream();
			out.write("220 licence server ready\r\n".getBytes());
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.split(" ")[0].toUpperCase();
				System.out.println("FTP: " + command);
				if (command.equals("USER")) {
					out.write("331 Password required\r\n".getBytes());
				} else if (command.equals("QUIT")) {
					out.write("221 Bye\r\n".getBytes());
					return;
				} else {
					// PASS gets 530 too, so every login fails.
					out.write("530 Login incorrect\r\n".getBytes());
				}
			}
		} catch (Exception e) {
			System.out.println("FTP connection ended: " + e.getMessage());
		}
	}
}
