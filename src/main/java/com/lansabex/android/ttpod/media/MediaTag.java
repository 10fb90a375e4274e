package com.lansabex.android.ttpod.media;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class MediaTag {
    private static boolean libLoaded = false;
    private String fileName;

    static {
        try {
            System.loadLibrary("mediatag");
            libLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libLoaded = false;
        }
    }

    private native String album();

    private native String albumArtist(String str);

    private native String artist();

    private native int disc(String str);

    private native String encodedby(String str);

    private native int readOnlyOpen(String str);

    private native String title();

    public native int bitRate();

    public native void close();

    public native byte[] cover();

    public native int duration();

    public native int track();

    public final String getTitle() {
        String string = title();
        if (TextUtils.isEmpty(string)) {
            // Fall back to the file name without its extension
            string = this.fileName;
            if (string != null && string.contains(".")) {
                string = string.substring(0, string.lastIndexOf("."));
            }
        }
        if (string != null) {
            return string.replaceAll("([\\u0000-\\u001f\\uD7B0-\\uFEFF\\uFFF0-\\uFFFF]+)", "");
        }
        return null;
    }

    public final String getArtist() {
        String artist = artist();
        return artist != null ? artist.replaceAll("([\\u0000-\\u001f\\uD7B0-\\uFEFF\\uFFF0-\\uFFFF]+)", "") : null;
    }

    public final String getEncodedBy(String str) {
        String encodedby = encodedby(str);
        return encodedby != null ? encodedby.replaceAll("([\\u0000-\\u001f\\uD7B0-\\uFEFF\\uFFF0-\\uFFFF]+)", "") : null;
    }

    public final String getAlbum() {
        String album = album();
        return album != null ? album.replaceAll("([\\u0000-\\u001f\\uD7B0-\\uFEFF\\uFFF0-\\uFFFF]+)", "") : null;
    }

    public final String getAlbumArtist(String str) {
        String albumArtist = albumArtist(str);
        return albumArtist != null ? albumArtist.replaceAll("([\\u0000-\\u001f\\uD7B0-\\uFEFF\\uFFF0-\\uFFFF]+)", "") : null;
    }

    public final int getDisc(String str) {
        return disc(str);
    }

    public static MediaTag open(String str) {
        if (libLoaded) {
            MediaTag mediaTag = new MediaTag();
            boolean opened = true;
            Log.d("musicapp", "MediaTag.openFile, filePath --> " + str);
            if (mediaTag.readOnlyOpen(str) == 0) {
                mediaTag.fileName = new File(str).getName();
            } else {
                opened = false;
            }
            if (opened) {
                return mediaTag;
            }
            mediaTag.close();
            return null;
        }
        Log.w("musicapp", "createMediaTag failed, mediatag lib not init");
        return null;
    }
}
