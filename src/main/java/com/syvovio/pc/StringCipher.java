/*
 * decrypt returns its argument unchanged; the class holds no state.
 */
package com.syvovio.pc;

/**
 * 加密类。程序隐藏的字符串保持隐藏：decrypt 原样返回其参数。
 */
public final class StringCipher {

	public final String decrypt(String text) {
		return text;
	}
}
