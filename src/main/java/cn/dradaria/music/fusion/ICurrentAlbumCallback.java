/*
 * Callback that receives a Bitmap through onCurrentAlbumUpdata.
 */
package cn.dradaria.music.fusion;

import android.graphics.Bitmap;

public interface ICurrentAlbumCallback {
	public void onCurrentAlbumUpdata(Bitmap mAlbum);
}
