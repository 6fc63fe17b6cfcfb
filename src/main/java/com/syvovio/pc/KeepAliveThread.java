/*
 * Keeps the TV socket alive and relays its messages while PCShare.running is set and the network
 * is up. Each read waits up to 4000 ms for at most 10 bytes: "lineon" is answered with "lineon",
 * and "pictureok" sets PCShare.pictureShown, which PlaybackThread polls to advance. Timed-out
 * reads are counted, and the count triggers "online" probes to the peer.
 */
package com.syvovio.pc;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketException;

final class KeepAliveThread extends Thread {
	KeepAliveThread(PCShare manager) {
	}

	public final void run() {
		int silentReads = 0;
		while (PCShare.running) {
			if (PCShare.socket != null && NetworkMonitor.isOnline()) {
				try {
					PCShare.socket.setSoTimeout(4000);
				} catch (SocketException ex) {
					continue;
				}
				try {
					PCShare.inputStream = new DataInputStream(PCShare.socket.getInputStream());
					byte[] b = new byte[10];
					// A message matches only if the whole read equals it, so two messages arriving
					// in one read are not recognised.
					int len = PCShare.inputStream.read(b);// 阻塞读取，超时后抛出异常
					if (len > 0) {
						String str = new String(b, 0, len);
						silentReads = 0;
						if (str.equals("lineon")) {
							try {
								// 需要先建立一个数据流
								PrintWriter out = new PrintWriter(
										new BufferedWriter(new OutputStreamWriter(PCShare.socket.getOutputStream())),
										true);
								out.write("lineon");
								out.flush();

							} catch (Exception ex) {
								continue;
							}
						}
						if (str.equals("pictureok")) {
							PCShare.pictureShown = true;
							PCShare.log(0, "picok");
						}
					}
				} catch (IOException e) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					// Counts consecutive timeouts; the 4th, 5th and 6th each send "online", and
					// after the 6th the count returns to 0, so the cycle repeats.
					silentReads++;

					if (silentReads > 3) {
						try {
							PrintWriter out = new PrintWriter(
									new BufferedWriter(new OutputStreamWriter(PCShare.socket.getOutputStream())), true);
							out.write("online");
							out.flush();

						} catch (Exception ex) {
							continue;
						}
					}

					if (silentReads > 5)
						silentReads = 0;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
}
