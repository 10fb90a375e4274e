/*
 * Pairs an image load with either a URL or a decode callback, and each constructor sets one and
 * nulls the other. doCallback passes the bitmap on only when a callback was given, so URL-only
 * instances drop it.
 */
package cn.dradaria.music.fusion;

import android.graphics.Bitmap;

public class ImageLoadFinishCallBackWithUrl {
	private String mUrl;
	private IImageLoadFinishCallBack mCallback;
	
	public ImageLoadFinishCallBackWithUrl(String url){
		mUrl = url;
		mCallback = null;
	}
	
	public ImageLoadFinishCallBackWithUrl(IImageLoadFinishCallBack callback){
		mCallback = callback;
		mUrl = null;
	}
	
	
	public IImageLoadFinishCallBack getmCallback() {
		return mCallback;
	}

	public void doCallback(Bitmap bitmap){
		if(mCallback != null)
			mCallback.onFinishImageDecode(bitmap);
	}
	
	public String getmUrl() {
		return mUrl;
	}


	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}


}
