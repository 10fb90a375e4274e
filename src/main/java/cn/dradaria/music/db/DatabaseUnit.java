package cn.dradaria.music.db;

import android.net.Uri;

public class DatabaseUnit {

    /**
     * Kept private; the public URI constants already include it.
     */
    private static final String SCHEME = "content://";
    /**
     * Shared by every URI in this class, so changing it changes all of them.
     */
    public static final String AUTHORITY = "nubia.music.preset";

    public static final String SEPARATOR = "/";
    /**
     * Standard Android cursor MIME prefixes: item for a single row, dir for a set of rows.
     */
    public static final String TYPE_ITEM = "vnd.android.cursor.item/";
    public static final String TYPE_DIR  = "vnd.android.cursor.dir/";

    public static final String AUDIOS = "audios";
    /**
     * In UriMatcher patterns "#" matches one segment of digits, so this matches audios/42 but not
     * audios/abc.
     */
    public static final String AUDIO_ID = AUDIOS + "/#";
    public static final String AUDIO_TYPE = AUDIOS;
    public static final String AUDIO_URI = SCHEME + AUTHORITY + SEPARATOR + AUDIOS;

    public static final String FAVORITES = "favorites";
    public static final String FAVORITE_ID = FAVORITES + "/#";
    public static final String FAVORITE_TYPE = FAVORITES;
    public static final String FAVORITES_URI = SCHEME + AUTHORITY + SEPARATOR + FAVORITES;

    public static final String ARTISTS = "artists";
    public static final String ARTIST_ID = ARTISTS + "/#";
    public static final String ARTIST_TYPE = ARTISTS;
    public static final String ARTISTS_URI = SCHEME + AUTHORITY + SEPARATOR + ARTISTS;

    public static final String ALBUMS = "albums";
    public static final String ALBUM_ID = ALBUMS + "/#";
    public static final String ALBUM_TYPE = ALBUMS;
    public static final String ALBUMS_URI = SCHEME + AUTHORITY + SEPARATOR + ALBUMS;

    public static final String PLAYLISTS = "playlists";
    public static final String PLAYLIST_ID = PLAYLISTS + "/#";
    public static final String PLAYLIST_TYPE = PLAYLISTS;
    public static final String PLAYLISTS_URI = SCHEME + AUTHORITY + SEPARATOR + PLAYLISTS;

    /**
     * The segment has an underscore (playlist_infos) that the constant names drop, so the constant
     * is the reliable way to get the exact string.
     */
    public static final String PLAYLISTINFOS = "playlist_infos";
    public static final String PLAYLISTINFO_ID = PLAYLISTINFOS + "/#";
    public static final String PLAYLISTINFO_TYPE = PLAYLISTINFOS;
    public static final String PLAYLISTINFO_URI = SCHEME + AUTHORITY + SEPARATOR + PLAYLISTINFOS;

    /**
     * Unlike its neighbours, this table has no TYPE constant.
     */
    public static final String PLAYHISTORY = "playhistory";
    public static final String PLAYHISTORY_ID = PLAYHISTORY + "/#";
    public static final String PLAYHISTORY_URI = SCHEME + AUTHORITY + SEPARATOR + PLAYHISTORY;

    public static final String ARTISTINFOS = "artist_infos";
    public static final String ARTISTINFO_ID = ARTISTINFOS + "/#";
    public static final String ARTISTINFO_TYPE = ARTISTINFOS;
    public static final String ARTISTINFO_URI = SCHEME + AUTHORITY + SEPARATOR + ARTISTINFOS;

    public static final String ALBUMINFOS = "album_infos";
    public static final String ALBUMINFO_ID = ALBUMINFOS + "/#";
    public static final String ALBUMINFO_TYPE = ALBUMINFOS;
    public static final String ALBUMINFO_URI = SCHEME + AUTHORITY + SEPARATOR + ALBUMINFOS;

    public static final String DOWNLOADS = "downloads";
    public static final String DOWNLOAD_ID = DOWNLOADS + "/#";
    public static final String DOWNLOAD_TYPE = DOWNLOADS;
    public static final String DOWNLOADS_URI = SCHEME + AUTHORITY + SEPARATOR + DOWNLOADS;

    /**
     * Only a base URI is defined here, with no per-row id pattern or type.
     */
    public static final String ADD_SINGLE_MUSIC = "add_music";
    public static final String ADD_SINGLE_MUSIC_URI = SCHEME + AUTHORITY + SEPARATOR + ADD_SINGLE_MUSIC;

    /**
     * The segment is mixed case, and UriMatcher compares path segments exactly, so "musicinfos"
     * would not match this pattern.
     */
    public static final String MUSICINFOS = "musicInfos";
    public static final String MUSICINFO_ID = MUSICINFOS + "/#";
    public static final String MUSICINFO_TYPE = MUSICINFOS;
    public static final String MUSICINFOS_URI = SCHEME + AUTHORITY + SEPARATOR + MUSICINFOS;

    public static final String SEARCHFANCY = "audio_search";
    /**
     * Uses "*" instead of "#", so any single text segment matches, e.g. audio_search/hello as well
     * as audio_search/42.
     */
    public static final String SEARCHFANCY_ID = SEARCHFANCY + SEPARATOR + "*";
    public static final String SEARCHFANCY_TYPE = SEARCHFANCY;
    public static final String SEARCHFANCY_URI = SCHEME + AUTHORITY + SEPARATOR + SEARCHFANCY;

    public static final String BLACKWHITELISTS = "blackwhitelists";
    public static final String BLACKWHITELISTS_ID = BLACKWHITELISTS + "/#";

    /**
     * Built with literal scheme and separator text instead of SCHEME and SEPARATOR, and already
     * parsed to a Uri, while the other URI constants stay Strings.
     */
    public static final Uri BLACKWHITE_URI = Uri.parse("content://" + AUTHORITY + "/" + BLACKWHITELISTS);

    public static final String NETAUDIOS = "netAudios";
    public static final String NETAUDIO_ID = NETAUDIOS + "/#";
    public static final String NETAUDIO_TYPE = NETAUDIOS;
    public static final String NETAUDIO_URI = SCHEME + AUTHORITY + SEPARATOR + NETAUDIOS;

    /**
     * Its full URI constant is NETAUDIOVIEW_URI, whose name differs from this segment's.
     */
    public static final String NETAUDIOINFOS = "netAudio_infos";
    public static final String NETAUDIOINFO_ID = NETAUDIOINFOS + "/#";
    public static final String NETAUDIOINFO_TYPE = NETAUDIOINFOS;
    public static final String NETAUDIOVIEW_URI = SCHEME + AUTHORITY + SEPARATOR + NETAUDIOINFOS;

    public static final String PLAYLISTDATAS = "playlistDatas";
    public static final String PLAYLISTDATA_ID = PLAYLISTDATAS + "/#";
    public static final String PLAYLISTDATA_TYPE = PLAYLISTDATAS;
    public static final String PLAYLISTDATAS_URI = SCHEME + AUTHORITY + SEPARATOR + PLAYLISTDATAS;

    public static final String NOWPLAYINGS = "nowplayings";
    public static final String NOWPLAYING_ID = NOWPLAYINGS + "/#";
    public static final String NOWPLAYING_TYPE = NOWPLAYINGS;
    public static final String NOWPLAYINGS_URI = SCHEME + AUTHORITY + SEPARATOR + NOWPLAYINGS;


    public static final String LYRICS = "lyrics";
    public static final String LYRIC_ID = LYRICS + "/#";
    public static final String LYRIC_TYPE = LYRICS;
    public static final String LYRICS_URI = SCHEME + AUTHORITY + SEPARATOR + LYRICS;

    public static final String IMAGES = "iamges";
    public static final String IMAGE_ID = IMAGES + "/#";
    public static final String IMAGE_TYPE = IMAGES;
    public static final String IMAGES_URI = SCHEME + AUTHORITY + SEPARATOR + IMAGES;

    public static final String IMAGEINFOS = "image_infos";
    public static final String IMAGEINFO_ID = IMAGEINFOS + "/#";
    public static final String IMAGEINFO_TYPE = IMAGEINFOS;
    public static final String IMAGEINFO_URI = SCHEME + AUTHORITY + SEPARATOR + IMAGEINFOS;
}
