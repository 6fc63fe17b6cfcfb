/*
 * On window close, clears PCShare.running so the loops polling it wind down, closes the socket and
 * its streams, and saves the favorites to "fav.dat" as a count followed by each entry serialized
 * in list order, then exits after a 100 ms pause.
 */
package com.syvovio.pc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

final class ExitHandler extends WindowAdapter {
	@Override
	public final void windowClosing(WindowEvent e) {
		PCShare.running = false;

		try {
			if (PCShare.socket != null)
				PCShare.socket.close();
			if (PCShare.outOs != null)
				PCShare.outOs.close();
			if (PCShare.inputStream != null)
				PCShare.inputStream.close();

			// An IOException from any close or write skips the rest of the save, but the program
			// still exits.
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("fav.dat"));
			int n = MainFrame.favorites.size();
			DeviceEntry entry;
			os.writeInt(n);
			for (int i = 0; i < n; i++) {
				entry = MainFrame.favorites.get(i);
				os.writeObject(entry);
			}
			os.flush();
			os.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}
}
