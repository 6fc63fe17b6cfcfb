/*
 * Names the remote-control buttons that PCShare.sendKey turns into numeric codes written to the TV
 * socket.
 */
package com.syvovio.pc;

enum KeyCode {
	KEY_VOL_ADD, // 卷+
	KEY_VOL_SUB, // 卷-
	KEY_EXIT,
	KEY_LEFT,
	KEY_RIGHT,
	KEY_OK,
	KEY_UP,
	KEY_DOWN,
	KEY_CHN_ADD, // 台+
	KEY_CHN_SUB, // 台-
	KEY_MENU,
	KEY_ONE,
	KEY_TWO,
	KEY_THREE,
	KEY_FOUR,
	KEY_FIVE,
	KEY_SIX,
	KEY_SEVEN,
	KEY_EIGHT,
	KEY_NINE,
	KEY_ZERO,
	KEY_INPUT,
	KEY_HOME;
}
