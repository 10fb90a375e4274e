package com.selvanix.music.auth;

/** Application Configuration */
public class AppConfig {
	/** Application Key. */
	public static String APP_KEY;
	/** Application Secret. */
	public static String APP_SECRET;

	/** Application Prefix */
    public static String APP_PREFIX = "BMAMBA";

}
