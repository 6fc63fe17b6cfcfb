package com.syvovio.pc;

import javax.swing.JOptionPane;

/**
 * Plays through the favorites in turn. It moves to the next entry each time the keep-alive thread
 * sets pictureShown after the TV reports "pictureok".
 */
final class PlaybackThread extends Thread {
	private ControlListener owner;

	PlaybackThread(ControlListener c) {
		owner = c;
	}

	public final void run() {
		owner.stopped = false;

		String filepath;
		int listIndex = MainFrame.favList.getSelectedIndex();
		DeviceEntry entry;
		// With nothing selected, playback starts from the first favorite. An empty list ends the
		// thread through the caught exception.
		if (listIndex == -1)
			listIndex = 0;

		try {
			entry = MainFrame.favorites.get(listIndex);
		} catch (IndexOutOfBoundsException ex) {
			JOptionPane.showMessageDialog(null, "找不到文件", "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}

		PCShare.serverPrefix = entry.getAddress();
		filepath = PCShare.filePath = entry.getLabel();
		MainFrame.favList.setSelectedIndex(listIndex);

		if (filepath != null && PCShare.serverPrefix != null) {
			PCShare.fileReady = true;
			// Clearing the flag here stops an old "pictureok" from skipping the first picture at
			// once.
			PCShare.pictureShown = false;
		}

		while (PCShare.running && !owner.stopped) {
			if (PCShare.pictureShown) {
				ControlListener.playNext();
				PCShare.pictureShown = false;
			}

			try {
				// Polls every 10 ms. stopped is a plain field, so the stop request reaches this
				// loop without any visibility guarantee.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		MainFrame.loopButton.setText("循环");
	}
}
