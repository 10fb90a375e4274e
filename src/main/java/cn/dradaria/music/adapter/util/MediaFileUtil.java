/*
 * Maps audio file extensions to a numeric type and a MIME type, and answers whether a path names a
 * known audio file. A static initializer fills both tables through addFileType when the class
 * loads, so no setup call is needed. getFileType takes the text after the last dot, upper-cases it
 * and looks it up. Both isAudioFile overloads build on that lookup and then range-check the
 * numeric type. Only the name is examined; file contents are never read.
 */
package cn.dradaria.music.adapter.util;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

public class MediaFileUtil {

    /**
     * Keyed by the upper-case extension without its dot. For example, "MP3" maps to type 1 with
     * "audio/mpeg".
     */
    private static final HashMap<String, MediaFileType> sFileTypeMap =
            new HashMap<String, MediaFileType>();
    /**
     * Several extensions share a MIME type, and each put overwrites the previous entry. So
     * "audio/mpeg" ends at 2 (MPGA, not MP3), and "audio/midi" ends at 21 (MXMF).
     */
    private static final HashMap<String, Integer> sMimeTypeMap =
            new HashMap<String, Integer>();

    public static class MediaFileType {
        public final int mFileType;
        public final String mMimeType;

        MediaFileType(int fileType, String mimeType) {
            mFileType = fileType;
            mMimeType = mimeType;
        }

        public int getFileType() {
            return mFileType;
        }

        public String getMimeType() {
            return mMimeType;
        }
    }

    /**
     * Types are consecutive offsets from FIRST_AUDIO_TYPE, and isAudioFileType only accepts up to
     * LAST_AUDIO_TYPE. A new type therefore needs LAST_AUDIO_TYPE raised to its value, which is
     * currently 24 (3GA).
     */
    private static final int FIRST_AUDIO_TYPE = 0;
    private static final int AUDIO_TYPE_APE = FIRST_AUDIO_TYPE + 0;
    private static final int AUDIO_TYPE_MP3 = FIRST_AUDIO_TYPE + 1;
    private static final int AUDIO_TYPE_MPGA = FIRST_AUDIO_TYPE + 2;
    private static final int AUDIO_TYPE_M4A = FIRST_AUDIO_TYPE + 3;
    private static final int AUDIO_TYPE_WAV = FIRST_AUDIO_TYPE + 4;
    private static final int AUDIO_TYPE_AMR = FIRST_AUDIO_TYPE + 5;
    private static final int AUDIO_TYPE_AWB = FIRST_AUDIO_TYPE + 6;
    private static final int AUDIO_TYPE_WMA = FIRST_AUDIO_TYPE + 7;
    private static final int AUDIO_TYPE_QCP = FIRST_AUDIO_TYPE + 8;
    private static final int AUDIO_TYPE_OGG = FIRST_AUDIO_TYPE + 9;
    private static final int AUDIO_TYPE_OGA = FIRST_AUDIO_TYPE + 10;
    private static final int AUDIO_TYPE_AAC = FIRST_AUDIO_TYPE + 11;
    private static final int AUDIO_TYPE_MKA = FIRST_AUDIO_TYPE + 12;
    private static final int AUDIO_TYPE_MID = FIRST_AUDIO_TYPE + 13;
    private static final int AUDIO_TYPE_MIDI = FIRST_AUDIO_TYPE + 14;
    private static final int AUDIO_TYPE_XMF = FIRST_AUDIO_TYPE + 15;
    private static final int AUDIO_TYPE_RTTTL = FIRST_AUDIO_TYPE + 16;
    private static final int AUDIO_TYPE_SMF = FIRST_AUDIO_TYPE + 17;
    private static final int AUDIO_TYPE_IMY = FIRST_AUDIO_TYPE + 18;
    private static final int AUDIO_TYPE_RTX = FIRST_AUDIO_TYPE + 19;
    private static final int AUDIO_TYPE_OTA = FIRST_AUDIO_TYPE + 20;
    private static final int AUDIO_TYPE_MXMF = FIRST_AUDIO_TYPE + 21;
    private static final int AUDIO_TYPE_FLAC = FIRST_AUDIO_TYPE + 22;
    private static final int AUDIO_TYPE_AC3 = FIRST_AUDIO_TYPE + 23;
    private static final int AUDIO_TYPE_3GA = FIRST_AUDIO_TYPE + 24;
    private static final int LAST_AUDIO_TYPE = FIRST_AUDIO_TYPE + 24;

    static {
        // Order matters only for the MIME table, where the later of two extensions with the same
        // MIME type wins.
        addFileType("APE", AUDIO_TYPE_APE, "audio/ape");
        addFileType("MP3", AUDIO_TYPE_MP3, "audio/mpeg");
        addFileType("MPGA", AUDIO_TYPE_MPGA, "audio/mpeg");
        addFileType("M4A", AUDIO_TYPE_M4A, "audio/mp4");
        addFileType("WAV", AUDIO_TYPE_WAV, "audio/wav");
        addFileType("AMR", AUDIO_TYPE_AMR, "audio/amr");
        addFileType("AWB", AUDIO_TYPE_AWB, "audio/amr-wb");
        addFileType("WMA", AUDIO_TYPE_WMA, "audio/x-ms-wma");
        addFileType("QCP", AUDIO_TYPE_QCP, "audio/qcelp");
        addFileType("OGG", AUDIO_TYPE_OGG, "application/ogg");
        addFileType("OGA", AUDIO_TYPE_OGA, "audio/ogg");
        addFileType("AAC", AUDIO_TYPE_AAC, "audio/aac-adts");
        addFileType("MKA", AUDIO_TYPE_MKA, "audio/x-matroska");
        addFileType("MID", AUDIO_TYPE_MID, "audio/midi");
        addFileType("MIDI", AUDIO_TYPE_MIDI, "audio/midi");
        addFileType("XMF", AUDIO_TYPE_XMF, "audio/midi");
        addFileType("RTTTL", AUDIO_TYPE_RTTTL, "audio/midi");
        addFileType("SMF", AUDIO_TYPE_SMF, "audio/sp-midi");
        addFileType("IMY", AUDIO_TYPE_IMY, "audio/imelody");
        addFileType("RTX", AUDIO_TYPE_RTX, "audio/midi");
        addFileType("OTA", AUDIO_TYPE_OTA, "audio/midi");
        addFileType("MXMF", AUDIO_TYPE_MXMF, "audio/midi");
        addFileType("FLAC", AUDIO_TYPE_FLAC, "audio/flac");
        addFileType("AC3", AUDIO_TYPE_AC3, "audio/ac3");
        addFileType("3GA", AUDIO_TYPE_3GA, "audio/3ga");

    }

    private static void addFileType(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
        sMimeTypeMap.put(mimeType, Integer.valueOf(fileType));
    }


    /**
     * Returns null when the path has no dot, ends with a dot, or has an unregistered extension;
     * path must not be null. For example, "a.b/Song.flac" gives "flac", then "FLAC", then type 22.
     * But "a.b/song" gives "B/SONG", which has no match.
     */
    public static MediaFileType getFileType(String path) {
        MediaFileType type = null;
        int lastDot = path.lastIndexOf(".");
        if (lastDot >= 0) {
            String extension = path.substring(lastDot + 1);
            if (!TextUtils.isEmpty(extension)) {
                // try exact match with the extension
                type = sFileTypeMap.get(extension.toUpperCase());
            }
        }
        return type;
    }

    /**
     * Accepts 0 through 24 inclusive, and every registered type falls in that range. So any
     * non-null lookup result passes.
     */
    public static boolean isAudioFileType(int fileType) {
        return ((fileType >= FIRST_AUDIO_TYPE && fileType <= LAST_AUDIO_TYPE));
    }

    /**
     * An unknown extension yields false rather than an exception, because of the null check on the
     * lookup result.
     */
    public static boolean isAudioFile(String path) {
        MediaFileType mediaFileType = getFileType(path);
        return mediaFileType != null && isAudioFileType(mediaFileType.getFileType());
    }

    public static boolean isAudioFile(File file) {
        // Only the path string is used, so the file need not exist.
        return isAudioFile(file.getPath());
    }
}
