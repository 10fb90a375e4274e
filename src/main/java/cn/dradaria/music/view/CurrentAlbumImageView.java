/*
 * ImageView that passes album bitmaps to an ICurrentAlbumCallback. Bitmaps set directly are only
 * forwarded and never shown, and resource images are ignored. Bitmap drawables are shown and
 * forwarded unless they are MusicImageWorker.AsyncDrawable instances. It also holds a
 * ContentValues object behind a lock.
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

public class CurrentAlbumImageView extends ImageView {

    private ICurrentAlbumCallback mCallback;

    private ContentValues mValues = null;

    public CurrentAlbumImageView(Context context) {
        super(context);

    }

    public CurrentAlbumImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    public CurrentAlbumImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCurrentAlbumCallback(ICurrentAlbumCallback callback) {
        mCallback = callback;
    }

    /**
     * Ignored, so resource images are never displayed.
     */
    @Override
    public void setImageResource(int resId) {};

    /**
     * Does not call the superclass, so the bitmap is not displayed; a non-null bitmap is only
     * passed to the callback, and only when one is set.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            if (mCallback != null) {
                mCallback.onCurrentAlbumUpdata(bm);
            }
        }

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The drawable is always displayed first; only plain bitmap drawables reach the callback,
        // and their bitmap is forwarded even when it is null.
        if (!(drawable instanceof MusicImageWorker.AsyncDrawable) && drawable != null && (drawable instanceof BitmapDrawable)) {
            {
                if (mCallback != null) {
                    if(((BitmapDrawable) drawable).getBitmap() != null){
                        BeanLog.d("servicetest", "CurrentAlbumImageView is not null");
                    }else{
                        BeanLog.d("servicetest", "CurrentAlbumImageView is null");
                    }
                    mCallback.onCurrentAlbumUpdata(((BitmapDrawable) drawable).getBitmap());
                }
            }
        }
    }

    /**
     * Getter and setter both lock on the view, so a value set on one thread is seen by a reader on
     * another.
     */
    public void setContentValueInfo(ContentValues values) {
        synchronized (this) {
            mValues = values;
        }
    }

    public ContentValues getContentValueInfo() {
        synchronized (this) {
            return mValues;
        }
    }
}
