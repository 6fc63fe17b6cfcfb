/*
 * Main window. Its components and data lists are all static, so ControlListener and the tests can
 * use them without a frame. Favourites are kept in three parallel lists: favorites holds the
 * entries, favLabels the numbered labels the list shows, and favModel a copy of those labels.
 * Found TVs are kept the same way in tvEntries, tvLabels and tvModel. Choosing a TV writes its
 * address and derived type into PCShare and raises bTVSearch for the connecting code. Buttons are
 * added in groups, and each group shares one ControlListener built with that group's mode.
 */
package com.syvovio.pc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 主界面：电视列表、收藏列表、日志、状态栏和按钮。组件都是静态的，事件处理不需要窗口也能运行。
 */
public class MainFrame extends JFrame {

	static String log = "";// 日志内容
	static JTextArea logArea = new JTextArea();
	static JLabel statusLabel = new JLabel(" ");// 状态栏
	static JList<String> favList = new JList<String>();// 收藏列表
	static JList<String> tvList = new JList<String>();// 电视列表
	static DefaultListModel<String> favModel = new DefaultListModel<String>();
	static DefaultListModel<String> tvModel = new DefaultListModel<String>();
	/**
	 * Index i here, in favLabels and in favModel all describe the same favourite; any add or
	 * remove must touch all three.
	 */
	static Vector<DeviceEntry> favorites = new Vector<DeviceEntry>();// 收藏的文件：目录和文件名
	static Vector<String> favLabels = new Vector<String>();
	static Vector<String> tvLabels = new Vector<String>();
	static Vector<DeviceEntry> tvEntries = new Vector<DeviceEntry>();// 搜索到的电视：IP和名称
	static JButton loopButton = new JButton("循环");
	static JButton addButton = new JButton("添加");
	static JButton clearButton = new JButton("清空");

	static {
		logArea.setEditable(false);
		// 在电视列表中选择一台电视，与搜索到一台电视时一样连接它
		tvList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int index = tvList.getSelectedIndex();
				// This skips events sent while a selection is still being made. It also skips
				// index -1, which occurs when the selection is cleared, for example by
				// setListData.
				if (e.getValueIsAdjusting() || index < 0)
					return;
				// The list's selected index is used directly in tvEntries, so tvEntries must be in
				// the same order as the list's data.
				DeviceEntry tv = tvEntries.get(index);
				statusLabel.setText("当前连接电视：" + tv.getLabel());
				PCShare.tvIp = tv.getAddress();
				// For example, a label "Hall Smart TV" gives "SMART".
				PCShare.strSerialNum = modelToType(tv.getLabel());
				PCShare.bTVSearch = true;
			}
		});
	}

	public MainFrame(String title) {
		super(title);
		readFavorites();
	}

	// 读回关闭时保存的收藏：先是数目，然后是那么多个DeviceEntry
	static void readFavorites() {
		try {
			// fav.dat is resolved against the working directory.
			ObjectInputStream is = new ObjectInputStream(new FileInputStream("fav.dat"));
			int n = is.readInt();
			for (int i = 0; i < n; i++) {
				DeviceEntry entry = (DeviceEntry) is.readObject();
				favorites.add(entry);
				// The number is favorites.size() after the add, so labels run 01, 02, 03 in file
				// order, e.g. " 03  c.jpg" for the third entry.
				final String printName = String.format(" %02d  %s", favorites.size(), entry.getLabel());
				favModel.addElement(printName);
				favLabels.add(printName);
			}
			// Any failure, including a corrupt entry, ends the read; entries already read stay in
			// all three lists.
			is.close();
		} catch (Exception e) {
			// 没有fav.dat：收藏列表为空
		}
		favList.setListData(favLabels);
	}

	// 布置界面，按钮按模式交给ControlListener
	public void buildLayout() {
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// A JButton's action command defaults to its text, so ControlListener tells buttons apart
		// by these labels.
		addButtons(top, 1, new JButton("搜索"), new JButton("播放"), new JButton("上一张"), new JButton("下一张"));
		addButtons(top, 0, addButton, new JButton("删除"), clearButton, loopButton, new JButton("注册"));

		JPanel lists = new JPanel(new GridLayout(1, 3));
		lists.add(titled(new JScrollPane(tvList), "电视"));
		lists.add(titled(new JScrollPane(favList), "收藏"));
		lists.add(titled(new JScrollPane(logArea), "日志"));

		JPanel remote = new JPanel(new GridLayout(6, 2));
		addButtons(remote, 2, new JButton("收藏"), new JButton("上"), new JButton("下"), new JButton("左"),
				new JButton("右"), new JButton("OK"), new JButton("返回"), new JButton("主场景"),
				new JButton("菜单"), new JButton("输入法"), new JButton("节目加"), new JButton("节目减"));
		JPanel digits = new JPanel(new GridLayout(4, 3));
		addButtons(digits, 20, new JButton("1"), new JButton("2"), new JButton("3"), new JButton("4"),
				new JButton("5"), new JButton("6"), new JButton("7"), new JButton("8"), new JButton("9"),
				new JButton("0"));
		JPanel keys = new JPanel(new BorderLayout());
		keys.add(remote, BorderLayout.CENTER);
		keys.add(digits, BorderLayout.SOUTH);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(lists, BorderLayout.CENTER);
		getContentPane().add(keys, BorderLayout.EAST);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
	}

	private static void addButtons(JPanel panel, int mode, JButton... buttons) {
		ControlListener listener = new ControlListener(mode);
		for (JButton button : buttons) {
			button.addActionListener(listener);
			panel.add(button);
		}
	}

	private static JScrollPane titled(JScrollPane pane, String title) {
		pane.setBorder(BorderFactory.createTitledBorder(title));
		return pane;
	}

	// 启动时搜索电视，与点击“搜索”相同
	public void populateTvList() {
		// "搜索" is the same command the mode-1 search button sends.
		new ControlListener(1).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "搜索"));
	}

	static void showError(String message) {
		JOptionPane.showMessageDialog(null, message, "错误", JOptionPane.ERROR_MESSAGE);
	}

	// 由电视型号名得到电视类型
	static String modelToType(String model) {
		String name = model.toUpperCase();
		// The order decides mixed names: "ANDROID SMART" gives "ANDROID". A name matching none of
		// these gives "".
		for (String type : new String[] { "ANDROID", "SMART", "SETBOX", "LCD" }) {
			if (name.contains(type))
				return type;
		}
		return "";
	}
}
