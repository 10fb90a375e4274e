/*
 * Wraps the native "scan" library, which loads when the class initializes. The constructor calls
 * nativeInit, and release or finalization calls nativeFinalize. processDirectory and processFile
 * report results to a MusicFoundListener. getLocale joins language and country, for example
 * "en_US". saveAlbumPic always returns false.
 */
package cn.dradaria.music.scan;

import android.content.Context;

import java.util.Locale;

public class MusicScanner
{
    static {
        System.loadLibrary("scan");
    }

    private int mClientContext;

    public MusicScanner() { nativeInit(); }

	public static String getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;

        if (locale != null) {
            String language = locale.getLanguage();
            String country = locale.getCountry();

            if (language != null) {
                if (country != null) 
                    language = language + "_" + country;
                return language;
            }
        }
		return null;
	} 

    /**
     * Both calls take an isScanAgain flag; processFile also receives the file's modify date and
     * size.
     */
    public native void processDirectory(String path, String extensions, 
            MusicFoundListener client, boolean isScanAgain);
    public native void processFile(String path, String description, 
            MusicFoundListener client, boolean isScanAgain, long modifyDate, long fileSize);

    public native final void stopScan();

    private native final void nativeFinalize();
    public void release() {
        nativeFinalize();
    }
    /**
     * Both release and finalize call nativeFinalize, so native teardown can be reached twice.
     */
    @Override
    protected void finalize()
    {
        nativeFinalize();
    }
    private native final void nativeInit();

	public boolean  saveAlbumPic(Context context, String path, byte[] data) {
		return false;
	}
}
