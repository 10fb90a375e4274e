/*
 * Two boolean compile-time constants, both false, which callers get inlined by the compiler.
 */
package cn.dradaria.music.fusion;

public class NubiaConfiguration {
	public final static boolean IS_CTA_TEST = false;

	public final static boolean INTERNATIONAL_VERSION = false;
}
