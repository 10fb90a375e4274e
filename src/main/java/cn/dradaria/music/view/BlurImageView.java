/*
 * An ImageView that reports each new image to one optional listener as a Bitmap, and can recycle
 * the last bitmap it recorded. setImageBitmap always records the bitmap it is given.
 * setImageDrawable records one only when a listener is set and the drawable is a BitmapDrawable.
 * setImageResource records nothing and hands the listener null. clearBitmap recycles whatever
 * bitmap was last recorded.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.music.util.BeanLog;

public class BlurImageView extends ImageView {
    private String TAG = "BlurImageView";

    private Bitmap mBitmap = null;
    /**
     * The single listener; while it is null, the setters only update the view and log.
     */
    private IOnGetFinished mBitmapGet;

    public interface IOnGetFinished {
        void onGetFinished(Bitmap bitmap);
    }

    public BlurImageView(Context context) {
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mBitmap = bitmap;
        if (mBitmapGet != null) {
            mBitmapGet.onGetFinished(mBitmap);
        }
        BeanLog.v(TAG, "setImageBitmap");
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        BeanLog.v(TAG, "setImageDrawable");
        if (mBitmapGet != null) {
            if (!(drawable instanceof BitmapDrawable)) {
                mBitmapGet.onGetFinished(null);
            } else {
                // Only a BitmapDrawable reaches here; other drawables give the listener null.
                mBitmap = ((BitmapDrawable)drawable).getBitmap();
                mBitmapGet.onGetFinished(mBitmap);
            }
        }
    }

    @Override
    public void setImageResource(int resID) {
        super.setImageResource(resID);
        BeanLog.v(TAG, "resID:" + resID);
        // A resource id yields no bitmap here, so the listener gets null and mBitmap keeps its
        // earlier value.
        if (mBitmapGet != null) {
            mBitmapGet.onGetFinished(null);
        }
    }

    /**
     * Skips a null or already recycled bitmap; mBitmap keeps its reference afterwards, so repeated
     * calls do nothing further.
     */
    public void clearBitmap() {
        if ((mBitmap != null) && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            BeanLog.v(TAG, " Clear bitmap");
        }

    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setBitmapGet(IOnGetFinished mBitmapGet) {
        this.mBitmapGet = mBitmapGet;
    }
}
