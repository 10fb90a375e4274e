/*
 * An ImageView that keeps its last bitmap and reports each image change to an optional
 * IOnGetFinished listener. setImageBitmap always stores and reports the bitmap. setImageDrawable
 * reports a BitmapDrawable's bitmap and null for any other drawable. setImageResource reports
 * null. clearBitmap recycles the stored bitmap.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.music.util.BeanLog;

public class ThemeColorView extends ImageView {

    private String TAG = "BlurImageView";
    private Bitmap mBitmap;
    private IOnGetFinished mBitmapGet;

    public ThemeColorView(Context context) {
        super(context);
    }

    public ThemeColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    public ThemeColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mBitmap = bitmap;
        // The listener runs after super.setImageBitmap, so it sees the view already showing the
        // new bitmap.
        if(mBitmapGet!=null) mBitmapGet.onGetFinished(mBitmap);
        BeanLog.v(TAG, "setImageBitmap");
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        BeanLog.v(TAG, "setImageDrawable");
        if(mBitmapGet!=null){
            if(!(drawable instanceof BitmapDrawable)){
                mBitmapGet.onGetFinished(null);
            }else{
                // Only a BitmapDrawable reaches here; other drawables give the listener
                // null. Without a listener, mBitmap is not updated.
                mBitmap = ((BitmapDrawable)drawable).getBitmap();
                mBitmapGet.onGetFinished(mBitmap);
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        BeanLog.v(TAG, "resID:"+resId);
        if(mBitmapGet!=null) mBitmapGet.onGetFinished(null);
    }
    
    /**
     * Recycles the last stored bitmap even if the view still shows it; the view must not draw that
     * bitmap afterwards.
     */
    public void clearBitmap(){
        if(mBitmap!=null&&!mBitmap.isRecycled()){
            mBitmap.recycle();
            BeanLog.v(TAG, " Clear bitmap");
        }
    }
    
    /**
     * Called synchronously on the caller's thread with the new bitmap, or with null when the image
     * did not come from a bitmap.
     */
    public interface IOnGetFinished{
        public void onGetFinished(Bitmap bitmap);
    }
    
    public void setBitmapGet(IOnGetFinished bitmapGet){
        mBitmapGet = bitmapGet;
    }
}
