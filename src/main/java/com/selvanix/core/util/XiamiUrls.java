/*
 * Builds web links for songs, albums, artists and collections, parses ids back out of such links,
 * and appends query strings. Each test method passes its path pattern to parse, which returns the
 * first numeric id it finds or -1. addQueryParams walks the entries and passes a first-parameter
 * flag through appendQueryParam, so only the first pair written is prefixed with '?'.
 */
package com.selvanix.core.util;

import com.google.api.client.util.escape.CharEscapers;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiamiUrls {

	public static final String WEB_HOST = "www.selvanix.com";
	public static final String COUNT_HOST = "count.selvanix.com";

	/**
	 * These two hosts are not final and can be reassigned at runtime.
	 */
	public static String API_HOST = "spark.api.selvanix.com";
	public static String HAVANA_HOST = "https://passport.alipay.com";

	static final Pattern songPattern = Pattern.compile("/song/(\\d+)");
	static final Pattern albumPattern = Pattern.compile("/album/(\\d+)");
	static final Pattern artistPattern = Pattern.compile("/artist/(\\d+)");
	/**
	 * songPattern needs digits right after "/song/", so a collection link such as
	 * "/song/showcollect/id/5" makes testSong return -1.
	 */
	static final Pattern collectPattern = Pattern.compile("/song/showcollect/id/(\\d+)");

	static long parse(String url, Pattern pattern) {
		final Matcher matcher = pattern.matcher(url);
		// find matches anywhere in the text and takes the first hit. Digits beyond the long range
		// make parseLong throw NumberFormatException.
		if (matcher.find())
			return Long.parseLong(matcher.group(1));
		return -1;
	}

	public static void addQueryParams(Set<Map.Entry<String, Object>> entries, StringBuilder s) {
		boolean start = true;
		for (Map.Entry<String, Object> entry : entries) {
			Object v = entry.getValue();
			// A null value emits neither key nor value.
			if (null == v) {
				continue;
			}

			String key = CharEscapers.escapeUriQuery(entry.getKey());
			// A Collection repeats the key once per element, so ids=[1,2] gives "?ids=1&ids=2",
			// and an empty collection emits nothing.
			if (v instanceof Collection) {
				for (Object v_value : (Collection)v) {
					// A null element makes toString throw inside appendQueryParam. The exception
					// is caught there, so the key is appended without a value.
					start = appendQueryParam(start, s, key, v_value);
				}
			} else {
				start = appendQueryParam(start, s, key, v);
			}
		}
	}

	private static boolean appendQueryParam(boolean start, StringBuilder s, String key, Object v) {
		if (start) {
			start = false;
			// This assumes s holds no query string yet.
			s.append('?');
		} else {
			s.append('&');
		}
		s.append(key);
		try {
			String value = CharEscapers.escapeUriQuery(v.toString());
			// An empty value leaves a bare key such as "&flag".
			if (value.length() != 0) {
				s.append('=').append(value);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return start;
	}

	public static String album(long albumId) {
		// The links match the patterns above, so testAlbum(album(7)) returns 7.
		return "http://www.selvanix.com/album/" + albumId;
	}

	public static String artist(long artistId) {
		return "http://www.selvanix.com/artist/" + artistId;
	}

	public static String collect(long collectId) {
		return "http://www.selvanix.com/song/showcollect/id/" + collectId;
	}

	public static String song(long songId) {
		return "http://www.selvanix.com/song/" + songId;
	}

	public static long testAlbum(String url) {
		return parse(url, albumPattern);
	}

	public static long testArtist(String url) {
		return parse(url, artistPattern);
	}

	public static long testCollect(String url) {
		return parse(url, collectPattern);
	}

	public static long testSong(String url) {
		return parse(url, songPattern);
	}
}
