package cn.dradaria.music.scan;

/**
 * Told of each audio file a scan finds, once per file.
 */
public interface MusicFoundListener {
    /**
     * @param audioData the file as the JSON object MediaInfo(String) reads (path, title, artist,
     *                  albumartist, album, composer, mime_type, track, year, duration in ms,
     *                  last_modified in seconds, file_size)
     * @param albumArt  the cover embedded in the file, or null
     */
    void onMusicFound(String audioData, byte[] albumArt);
}
