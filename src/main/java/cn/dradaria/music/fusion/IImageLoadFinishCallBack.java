/*
 * Receives the Bitmap produced when an image has finished decoding.
 */
package cn.dradaria.music.fusion;

import android.graphics.Bitmap;

public interface IImageLoadFinishCallBack {
	public void onFinishImageDecode(Bitmap bitmap);
}
