/*
 * Column name lists for the song, artist and album cursor queries in search. Each array is a
 * projection, so its order is the column order of the cursor it produces.
 */
package cn.dradaria.music.search.util;

public class SearchUtils {
	public static final String SONG_CURSOR_COLS[] = {
        "_id",
        "music_id",
        "title",
        "data",
        "album",
        "album_id",
        "artist",
        "artist_id",
        "duration",
        "type",
        "title_key",
        "title_letter",
	};
	
	/**
	 * Besides names, keys and counts, the artist and album lists carry image columns for several
	 * fixed pixel sizes.
	 */
	public static final String ARTIST_CURSOR_COLS[] = {
		"artist_id",
        "artist",
        "artist_key",
        "artist_letter",
        "num_of_songs",
        "avg_80_80",
        "avg_120_120",
        "avg_220_220",
        "avg_330_330",
        "avg_400_400",
        "avg_640_640",
        "avg_720_720",
        "num_of_albums",
	};

	public static final String ALBUM_CURSOR_COLS[] = {
		"album_id",
        "album",
        "album_letter",
        "album_key",
        "num_of_songs",
        "image_url",
        "image_url_80_80",
        "image_url_120_120",
        "image_url_220_220",
        "image_url_330_330",
        "image_url_400_400",
        "image_url_640_640",
        "image_url_720_720",
        "artist",
        "album_art",
	};
}
