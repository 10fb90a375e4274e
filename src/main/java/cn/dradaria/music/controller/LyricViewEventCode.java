package cn.dradaria.music.controller;

/**
 * The "what" codes LyricController posts to its handler. Values must stay distinct because the
 * handler tells messages apart by them alone.
 */
public class LyricViewEventCode{
    /**
     * Request lyric.
     */
    public final static int REQUEST_LYRIC = 0x0;

    /**
     * Sets the current son name.
     */
    public final static int SET_CURRENT_SON_NAME = 0x1;

    /**
     * Sets the lyric path.
     */
    public final static int SET_LYRIC_PATH = 0x2;

    /**
     * Start play lyric thread.
     */
    public final static int START_PLAY_LYRIC_THREAD = 0x3;

    /**
     * Stop play lyric thread.
     */
    public final static int STOP_PLAY_LYRIC_THREAD = 0x4;

    /**
     * Find lyric.
     */
    public final static int FIND_LYRIC = 0x5;

    /**
     * No lyric.
     */
    public final static int NO_LYRIC = 0x6;
}
