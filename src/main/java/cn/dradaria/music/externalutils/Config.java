/*
 * Turns LogUtil debug mode on at class load and holds the charset name.
 */
package cn.dradaria.music.externalutils;

public class Config {

	static {
		LogUtil.setDebugMode(true);
	}

	public static String ENCODING = "UTF-8";
}
