/*
 * Handles button actions, each instance answering one group of commands chosen by the mode it was
 * built with: favorites editing and looped playback (0), TV search, file choice and previous/next
 * (1), favoriting the current file and remote keys (2), and digit keys (20). State is shared
 * through static fields of MainFrame and PCShare: picking an entry writes PCShare.serverPrefix and
 * PCShare.filePath, then raises PCShare.fileReady. Favorites live in three parallel collections,
 * favorites, favModel and favLabels, matched by index. The static stopped flag is shared with
 * PlaybackThread, which clears it when it starts and polls it to end a loop.
 */
package com.syvovio.pc;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class ControlListener implements ActionListener {
	/**
	 * Picks the switch branch in actionPerformed; any value other than 0, 1, 2 or 20 makes every
	 * event a no-op.
	 */
	private int mode;
	public ControlListener(int mode) {
		this.mode = mode;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		String actioncmd = e.getActionCommand();
		switch(mode) {
		case 0:
			// 文件管理
			if (actioncmd.equals("添加")) {
				JFileChooser jfc = new JFileChooser();// 文件选择器
				File[] files = null;
				String filename, filepath;

				// With multi-selection on, getSelectedFiles returns every chosen file; a null
				// parent centres the dialog on the screen.
				jfc.setMultiSelectionEnabled(true);
				int rtn = jfc.showOpenDialog(null);
				if (rtn == JFileChooser.APPROVE_OPTION) {
					files = jfc.getSelectedFiles();

					for (File file : files) {
						filename = file.getName();
						// The entry address is the parent folder with "//" appended, so a file in
						// "C:\pics" is stored with address "C:\pics//" and its bare name as label.
						filepath = file.getParent().concat("//");

						if (filename == null || filepath == null)
							continue;
						// A name that is already among the favorites is not added again.
						int index = indexOfFavorite(filename);
						if (index == -1) {
							MainFrame.favorites.add(new DeviceEntry(filepath, filename));
							// Numbered from the size after the add, so with two favorites already
							// present the new one is shown as " 03  name".
							final int listIndex = MainFrame.favorites.size();
							final String printName = String.format(" %02d  %s", (listIndex), filename);
							MainFrame.favModel.addElement(printName);
							MainFrame.favLabels.add(printName);
						}
					}
					
					// The list shows favLabels. favModel is a parallel copy that delete reads
					// from, so all three collections must stay in step.
					MainFrame.favList.setListData(MainFrame.favLabels);
				}
				// 将文件选择栏的选择文件置空
				jfc.setSelectedFile(null);
			} else if (actioncmd.equals("清空")) {
				// All three parallel collections are emptied together so their indexes stay
				// aligned.
				MainFrame.favModel.clear();
				MainFrame.favorites.clear();
				MainFrame.favLabels.clear();
				MainFrame.favList.setListData(MainFrame.favLabels);
			} else if (actioncmd.equals("循环")) {
				// Add and clear are disabled while the loop runs so the favorites cannot change
				// under PlaybackThread; the button text becomes the command that stops it.
				MainFrame.loopButton.setText("结束播放");
				MainFrame.addButton.setEnabled(false);
				MainFrame.clearButton.setEnabled(false);

				PlaybackThread thread = new PlaybackThread(this);
				thread.start();
			} else if (actioncmd.equals("结束播放")) {
				// PlaybackThread sees this on its next 10 ms poll, leaves its loop and resets the
				// loop button text itself.
				stopped = true;
				MainFrame.loopButton.setText("循环");
				MainFrame.addButton.setEnabled(true);
				MainFrame.clearButton.setEnabled(true);
			} else if(actioncmd.equals("注册")) {
				PCShare.phoneMonitor.showRegisterDialog();
			} else if (actioncmd.equals("查找")) {

			} else if (actioncmd.equals("删除")) {
				if (MainFrame.favList.getSelectedIndex() >= 0) {
					int listIndex = MainFrame.favList.getSelectedIndex();
					// The label is read from favModel at the list's selected index, which only
					// works because favModel holds the same strings in the same order as
					// favLabels.
					String str = MainFrame.favModel.getElementAt(listIndex);
					// Drops the five-character prefix written by the " %02d  " format, so " 03
					// a.jpg" yields "a.jpg", the name compared against each entry's label.
					str = str.substring(5);
					PCShare.log(0, str);
					// All favorites with the same label are removed from the three lists. After a
					// removal the loop steps back, since the next entry has moved to i.
					for (int i = 0; i < MainFrame.favorites.size(); i++) {
						String label = MainFrame.favorites.elementAt(i).getLabel();
						if (str.equals(label)) {
							MainFrame.favorites.remove(i);
							MainFrame.favLabels.removeElementAt(i);
							MainFrame.favModel.removeElementAt(i);
							i--;
						}
					}

					MainFrame.favList.setListData(MainFrame.favLabels);
				}
			}
			break;
		case 1:
			// 搜索、播放与翻页
			handleAction(actioncmd);
			break;
		case 2:
			if (actioncmd.equals("收藏")) {
				// Favorites the file last chosen for playing, using its name as label and its
				// folder as address; nothing happens before a file has been chosen or when that
				// name is already a favorite.
				String filename = PCShare.filePath;
				String filepath = PCShare.serverPrefix;

				if (filename == null || filepath == null)
					return;
				int index = indexOfFavorite(filename);
				if (index == -1) {
					MainFrame.favorites.add(new DeviceEntry(filepath, filename));
					// Taken after the add, as in "添加", so labels number from 01.
					final int listIndex = MainFrame.favorites.size();
					final String printName = String.format(" %02d  %s", (listIndex), filename);
					MainFrame.favModel.addElement(printName);
					MainFrame.favLabels.add(printName);

					MainFrame.favList.setListData(MainFrame.favLabels);
				}
			} else if (actioncmd.equals("上")) {
				PCShare.sendKey(KeyCode.KEY_UP);
			} else if (actioncmd.equals("下")) {
				PCShare.sendKey(KeyCode.KEY_DOWN);
			} else if (actioncmd.equals("左")) {
				PCShare.sendKey(KeyCode.KEY_LEFT);
			} else if (actioncmd.equals("右")) {
				PCShare.sendKey(KeyCode.KEY_RIGHT);
			} else if (actioncmd.equals("OK")) {
				PCShare.sendKey(KeyCode.KEY_OK);
			} else if (actioncmd.equals("返回")) {
				// Besides sending the exit key, this ends looped playback exactly as "结束播放" does.
				stopped = true;
				MainFrame.loopButton.setText("循环");
				MainFrame.addButton.setEnabled(true);
				MainFrame.clearButton.setEnabled(true);
				PCShare.sendKey(KeyCode.KEY_EXIT);
				PCShare.log(0, "exit");
			} else if (actioncmd.equals("主场景")) {
				PCShare.sendKey(KeyCode.KEY_HOME);
			} else if (actioncmd.equals("菜单")) {
				PCShare.sendKey(KeyCode.KEY_MENU);
			} else if(actioncmd.equals("输入法")) {
				PCShare.sendKey(KeyCode.KEY_INPUT);
			} else if(actioncmd.equals("节目加")) {
				PCShare.sendKey(KeyCode.KEY_CHN_ADD);
			} else if(actioncmd.equals("节目减")) {
				PCShare.sendKey(KeyCode.KEY_CHN_SUB);
			}
			break;
		case 20:
			// 数字键
			if (actioncmd.equals("1")) {
				PCShare.sendKey(KeyCode.KEY_ONE);
			} else if (actioncmd.equals("2")) {
				PCShare.sendKey(KeyCode.KEY_TWO);
			} else if (actioncmd.equals("3")) {
				PCShare.sendKey(KeyCode.KEY_THREE);
			} else if (actioncmd.equals("4")) {
				PCShare.sendKey(KeyCode.KEY_FOUR);
			} else if (actioncmd.equals("5")) {
				PCShare.sendKey(KeyCode.KEY_FIVE);
			} else if (actioncmd.equals("6")) {
				PCShare.sendKey(KeyCode.KEY_SIX);
			} else if (actioncmd.equals("7")) {
				PCShare.sendKey(KeyCode.KEY_SEVEN);
			} else if (actioncmd.equals("8")) {
				PCShare.sendKey(KeyCode.KEY_EIGHT);
			} else if (actioncmd.equals("9")) {
				PCShare.sendKey(KeyCode.KEY_NINE);
			} else if (actioncmd.equals("0")) {
				PCShare.sendKey(KeyCode.KEY_ZERO);
			}
			break;
		}
	}
	/**
	 * Handles search, file choice for playing, and stepping backward or forward through the
	 * favorites.
	 */
	private void handleAction(String operation) {
		if (operation.equals("搜索")) {
			MainFrame.log = "正在搜索电视，请稍后...\r\n";
			MainFrame.logArea.setText(MainFrame.log);

			MainFrame.statusLabel.setText("");

			PhoneSearcher search = new PhoneSearcher();
			// The TV lists are cleared only after the search returns, then refilled from
			// search.devices; unlike favorites, TV labels number from 00.
			search.search("SELF");

			MainFrame.tvEntries.clear();
			MainFrame.tvModel.removeAllElements();
			MainFrame.tvLabels.clear();

			int num = search.devices.size();
			PCShare.log(0, "nTV:" + num);

			if (num == 0) {
				MainFrame.showError("没有搜索到电视，请检查网络并点击“搜索”按钮重新搜索");
			} else if (num == 1) {
				DeviceEntry tv = search.devices.get(0);
				MainFrame.tvEntries.add(tv);
				final int listIndex = 0;
				final String printName = String.format(" %02d  %s", (listIndex), tv.getLabel());
				MainFrame.tvModel.addElement(printName);
				MainFrame.tvLabels.add(printName);

				MainFrame.statusLabel.setText("当前连接电视：" + tv.getLabel());

				PCShare.tvIp = tv.getAddress();
				PCShare.strSerialNum = MainFrame.modelToType(tv.getLabel());
				PCShare.bTVSearch = true;
			} else {
				for (int i = 0; i < num; i++) {
					DeviceEntry tv = search.devices.get(i);
					MainFrame.tvEntries.add(tv);

					final int listIndex = i;
					final String printName = String.format(" %02d  %s", (listIndex), tv.getLabel());
					MainFrame.tvModel.addElement(printName);
					MainFrame.tvLabels.add(printName);
				}
			}

			MainFrame.tvList.setListData(MainFrame.tvLabels);

			MainFrame.log += "完成搜索\r\n";
			MainFrame.logArea.setText(MainFrame.log);

			if (num == 1) {
				// 在设置列表数据之后选中，设置列表数据会清除选择
				MainFrame.tvList.setSelectedIndex(0);
				MainFrame.log += "连接成功!\r\n";
				MainFrame.logArea.setText(MainFrame.log);
			}
			return;
		} else if (operation.equals("播放")) {
			if (PCShare.tvIp == null) {
				JOptionPane.showMessageDialog(null, "请先连接电视", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// FileDialog is modal, so setVisible blocks until the user picks a file or cancels; a
			// cancel leaves getFile and getDirectory null.
			FileDialog dlg = new FileDialog(new Frame(), "打开文件");
			dlg.setVisible(true);
			PCShare.filePath = dlg.getFile();
			PCShare.serverPrefix = dlg.getDirectory();
			dlg.getOwner().dispose();// 关闭对话框和它的Frame
			if (PCShare.filePath == null || PCShare.serverPrefix == null)
				return;
			// May block for up to six rounds of three seconds while waiting for the network; on
			// failure the chosen path stays stored but fileReady is not raised.
			if (ensureNetwork() == false)
				return;

			MainFrame.log += PCShare.serverPrefix + PCShare.filePath + "\r\n";
			MainFrame.logArea.setText(MainFrame.log);

			// Raised only after both path parts are set and the network check passed.
			PCShare.fileReady = true;
		} else if (operation.equals("上一张")) {
			// Steps back one favorite and wraps: with four favorites and the first selected, the
			// fourth is chosen next.
			int listIndex = 0;
			int count = MainFrame.favorites.size();
			int lastpage = count - 1;
			DeviceEntry entry = null;
			String filepath;
			listIndex = MainFrame.favList.getSelectedIndex();

			if(PCShare.tvIp == null) {
				JOptionPane.showMessageDialog(null, "请先连接电视！", "警告", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			PCShare.log(1, "lastpage:" + listIndex);
			// Returns when nothing is selected (-1); with no favorites lastpage is -1, so every
			// index fails this check.
			if (listIndex > lastpage || listIndex < 0) {
				return;
			}
			try {
				if (listIndex == 0) {
					entry = MainFrame.favorites.lastElement();
					MainFrame.favList.setSelectedIndex(lastpage);
				} else {
					entry = MainFrame.favorites.get(listIndex - 1);
					MainFrame.favList.setSelectedIndex(listIndex - 1);
				}
			} catch (IndexOutOfBoundsException ex) {
				JOptionPane.showMessageDialog(null, "找不到文件", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}

			PCShare.serverPrefix = entry.getAddress();
			filepath = entry.getLabel();
			PCShare.filePath = filepath;

			if (filepath == null || PCShare.serverPrefix == null)
				return;

			PCShare.fileReady = true;

		} else if (operation.equals("下一张")) {
			playNext();
		}
	}

	/**
	 * Mirror of "上一张" that steps forward and wraps from the last favorite to the first; it is
	 * static so PlaybackThread can call it without a listener.
	 */
	static void playNext() {
		int listIndex = 0;
		int count = MainFrame.favorites.size();
		int lastpage = count - 1;
		DeviceEntry entry = null;
		String filepath;
		listIndex = MainFrame.favList.getSelectedIndex();
		
		if(PCShare.tvIp == null) {
			JOptionPane.showMessageDialog(null, "请先连接电视！", "警告", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		PCShare.log(1, "lastpage:" + listIndex);
		if (listIndex > lastpage || listIndex < 0) {
			return;
		}
		try {
			if (listIndex == lastpage) {
				entry = MainFrame.favorites.get(0);
				MainFrame.favList.setSelectedIndex(0);
			} else {
				entry = MainFrame.favorites.get(listIndex + 1);
				MainFrame.favList.setSelectedIndex(listIndex + 1);
			}
		} catch (IndexOutOfBoundsException ex) {
			JOptionPane.showMessageDialog(null, "找不到文件", "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}

		PCShare.serverPrefix = entry.getAddress();
		filepath = entry.getLabel();
		PCShare.filePath = filepath;

		if (filepath == null || PCShare.serverPrefix == null)
			return;

		PCShare.fileReady = true;
	}

	/**
	 * Returns at once when NetworkMonitor reports the link up; otherwise tries up to six times,
	 * waiting 3000 ms before each check, so a total failure takes about 18 seconds before the
	 * error dialog.
	 */
	public static boolean ensureNetwork() {
		if (NetworkMonitor.isOnline()) {
			PCShare.log(1, "net is ok");
			return true;
		}
		int i = 0;
		while (i < 6) {
			try {
				PCShare.log(1, "trying to repair net and reconnect tv");
				MainFrame.log += "网络断开，自动修复中...\r\n";
				MainFrame.logArea.setText(MainFrame.log);

				Thread.sleep(3000);

				if (NetworkMonitor.isOnline()) {
					PhoneSearcher search = new PhoneSearcher();
					// Reconnection targets the TV address remembered from the last search, and
					// counts as success only when that search reports a selected device.
					search.search(PCShare.tvIp);

					if (search.selectedDevice != null) {
						PCShare.log(0, "tvIP:" + search.selectedDevice.getAddress());
						PCShare.log(1, "repair net and reconnect tv OK");
						PCShare.log(1, "trying to repair net and reconnect tv");

						MainFrame.log += "成功修复网络故障！\r\n";
						PCShare.bTVSearch = true;

						return true;
					}
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				// 被中断的尝试不计入次数
				continue;
			}
			i++;
		}
		JOptionPane.showMessageDialog(null, "网络断开连接", "错误", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Static, so the instance that started PlaybackThread and any other instance stop the same
	 * loop.
	 */
	static boolean stopped = false;

	// 收藏中名称为filename的项的下标，没有则为-1
	static int indexOfFavorite(String filename) {
		// Linear scan returning the first match; only the label is compared, so the same file name
		// in two folders counts as a duplicate.
		for (int i = 0; i < MainFrame.favorites.size(); i++) {
			if (filename.equals(MainFrame.favorites.get(i).getLabel()))
				return i;
		}
		return -1;
	}
}
