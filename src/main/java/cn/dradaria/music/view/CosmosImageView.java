/*
 * Shows drawables like a normal ImageView but hands album bitmaps to an ICurrentAlbumCallback.
 * setImageBitmap passes a non-null bitmap to the callback without displaying it, and resource
 * images are ignored. setImageDrawable displays the drawable and forwards the bitmap of any
 * BitmapDrawable, but not a MusicImageWorker.AsyncDrawable. Song information is stored separately
 * as ContentValues.
 */
package cn.dradaria.music.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.music.fusion.ICurrentAlbumCallback;
import cn.dradaria.music.imagemanager.MusicImageWorker;
import cn.dradaria.music.util.BeanLog;

/**
 * 将设置的图片转交给专辑回调的视图
 */
public class CosmosImageView extends ImageView {

	private ContentValues mValues;
	
	private ICurrentAlbumCallback mCallback;

	/**
	 * 初始化
	 */
	public CosmosImageView(Context context) {
		super(context);
		mValues = null;
	}
	
	public void setCurrentAlbumCallback(ICurrentAlbumCallback callback){
		mCallback = callback;
	}

	/**
	 * 初始化
	 * @param context
	 *            上下文参数
	 */
	public CosmosImageView(Context context, AttributeSet set) {
		super(context, set);
		mValues = null;
	}

	public CosmosImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mValues = null;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Null bitmaps are dropped; super is never called, so a bitmap given here reaches only the
		// callback.
		if (bitmap == null){
			return;
		}
		if (mCallback != null){
			mCallback.onCurrentAlbumUpdata(bitmap);
		}
	}
	// 不显示资源图片
	@Override
	public void setImageResource(int resId) {

	}


	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		BeanLog.v("image","1 "+(mCallback != null ? mCallback.getClass().getName() : null));
		// An AsyncDrawable is displayed but not forwarded to the callback.
		if (drawable instanceof MusicImageWorker.AsyncDrawable) {
			BeanLog.v("image","2");

		}else {
			BeanLog.v("image","3");
			if (drawable != null) {
				if (drawable instanceof BitmapDrawable) {
					if (mCallback != null) {
						BitmapDrawable currentAlbumImageView = (BitmapDrawable)drawable;
						if (currentAlbumImageView.getBitmap() != null){
							BeanLog.d("servicetest", "CurrentAlbumImageView is not null");
						}else{
							BeanLog.d("servicetest", "CurrentAlbumImageView is null");
						}
						BeanLog.v("image","4");
						// The bitmap may be null here and is forwarded anyway; the logs above
						// record which case occurred.
						mCallback.onCurrentAlbumUpdata(currentAlbumImageView.getBitmap());
					}
				}
			}
		}
	}
	/**
	 * 设置歌曲信息
	 * 
	 * @param contentValueInfo the contentValueInfo
	 */

	public void setContentValueInfo(ContentValues contentValueInfo) {
		// Getter and setter lock on the view itself so a value set on one thread is seen by a
		// reader on another.
		synchronized (this) {
			this.mValues = contentValueInfo;
		}
	}

	/**
	 * 获取歌曲信息
	 * 
	 * @return the contentValueInfo
	 */

	public ContentValues getContentValueInfo() {
		synchronized (this) {
			return mValues;
		}
	}
}
