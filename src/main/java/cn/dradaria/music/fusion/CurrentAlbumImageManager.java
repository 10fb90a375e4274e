/*
 * Keeps one album-image loader for the whole process, built lazily by getInstance from the image
 * cache directory and a memory size of 30, and shared by all callers. Each instance method
 * forwards to that loader and does nothing if it is null. clearManager closes the loader's cache
 * and drops the holder, so the next getInstance builds a new one.
 */
package cn.dradaria.music.fusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.util.PathManager;

public class CurrentAlbumImageManager {

	private static CurrentAlbumImageManager mManager = null;
	private static int IMG_MEM_SIZE = 30;
	private MusicImageManager2 mImageManager;

	private CurrentAlbumImageManager(Context context) {
		mImageManager = MusicImageManager2.newInstance(context,
				PathManager.getInstance(context).getCachePath(PathManager.PathTag.IMAGE),
				IMG_MEM_SIZE);
	}

	public static CurrentAlbumImageManager getInstance(Context context) {
		synchronized (CurrentAlbumImageManager.class) {
			if (mManager == null) {
				// Keeping the application context means the long-lived singleton holds no
				// reference to the calling activity.
				mManager = new CurrentAlbumImageManager(
						context.getApplicationContext());
			}
			return mManager;
		}
	}

	public static void clearManager() {
		synchronized (CurrentAlbumImageManager.class) {
			// Requires an earlier getInstance, since mManager is dereferenced without a null
			// check.
			mManager.closeManager();
			mManager = null;
		}
	}

	public void loadImage(String url, ImageView view) {
		if (mImageManager != null)
			mImageManager.loadImage(url, view);
	}

	public void loadImage(String url, ImageView view, int resId) {
		if (mImageManager != null)
			mImageManager.loadImage(url, view, resId);
	}

	public void loadImage(String url, ImageView view, Bitmap defaultImage) {
		if (mImageManager != null)
			mImageManager.loadImage(url, view, defaultImage);
	}

	/**
	 * Static, so it cancels a view's pending load without creating or reaching the singleton.
	 */
	public static void cancelTask(ImageView imageView) {
		MusicImageManager2.cancelTask(imageView);
	}

	public void setPauseWork(boolean value) {
		if (mImageManager != null)
			mImageManager.setPauseWork(value);
	}

	public void setExitTasksEarly(boolean value) {
		if (mImageManager != null)
			mImageManager.setExitTasksEarly(value);
	}

	public void clearCache() {
		if (mImageManager != null)
			mImageManager.clearCache();
	}

	public void flushCache() {
		if (mImageManager != null)
			mImageManager.flushCache();
	}

	private void closeManager() {
		if (mImageManager != null) {
			mImageManager.closeCache();
		}
	}

	public void closeCache() {
		if (mImageManager != null) {
			mImageManager.closeCache();
		}
	}

}
