/*
 * Stand-in for the web hosts that NetworkMonitor probes: an HTTP server that answers any GET with a
 * short 200 body. The program reaches it as its HTTP proxy:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 * Usage: java -cp target/classes standin.WebStandIn [PORT]   (default 8089)
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WebStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("web stand-in on 127.0.0.1:" + port);
		while (true) {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String line = in.readLine();
				System.out.println(line);
				// the request line names the probed host, whatever its path: read up to the blank line
				while (line != null && !line.isEmpty())
					line = in.readLine();
				String body = "<html><body>online</body></html>";
				// The same 200 page goes back for every host and path, even hosts that are down.
				client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
						+ body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
			} catch (Exception e) {
				System.out.println("request failed: " + e.getMessage());
			}
		}
	}
}
