/*
 * Polls two fixed web hosts in a background loop and publishes the result in a volatile static
 * flag that isOnline reads from any thread. A round stops at the first host that answers; the next
 * round follows after 3000 ms when online, or 6000 ms when offline, since the retry delay is
 * added.
 */
package com.syvovio.pc;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkMonitor implements Runnable {
	private int readSize = 50;
	private int checkInterval = 3000;
	private int retryDelay = 3000;
	private static volatile boolean online = false;
	private String[] hosts = new String[] { 
			"http://baidu.com",
			"http://hao123.com",
	};

	public final void run() {
		while (PCShare.running) {
			try {
				boolean active = false;
				for (int i = 0; i < hosts.length; i++) {
					if (probeHost(hosts[i])) {
						active = true;
						break;
					}
				}
				online = active;
				if (!online) {
					// An offline round waits retryDelay plus checkInterval, 6000 ms in total.
					Thread.sleep(retryDelay);
				}
				Thread.sleep(checkInterval);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isOnline() {
		return online;
	}

	private boolean probeHost(String url) {
		String content = "";
		try {
			URL testUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) testUrl.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/4.0");
			// A host that takes the connection but never answers counts as unreachable.
			connection.setConnectTimeout(checkInterval);
			connection.setReadTimeout(checkInterval);
			connection.connect();
			InputStream in = connection.getInputStream();
			byte[] bytes = new byte[readSize];
			in.read(bytes);
			in.close();
			// The string spans the whole 50-byte buffer, so it is non-empty whenever the connect
			// and read finish without an exception; only an exception leaves content empty and
			// gives false.
			content = new String(bytes);
		} catch (Exception e) {
		}
		if (content.equals("")) {
			return false;
		}
		return true;
	}
}
