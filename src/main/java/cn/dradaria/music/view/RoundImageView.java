package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.music.util.BeanLog;

/**
 * Shows the drawable stretched to the view size and, by default, clipped to the circle that fits
 * inside the view.
 */
public class RoundImageView extends ImageView {
    private static final String TAG = "RoundImageView";
    // Whether the user want to make the bitmap round or not;
    private boolean bRoundEffectEnabled = true;

    /* The following field is for UI effect improvement */
    // Scaled copy of the drawable's bitmap, sized to the view.
    private Bitmap mScaledBitmapArgb;
    // Cached round bitmap.
    private Bitmap mBitmapArgb;
    /* the following field is for performance improvement */

    private Canvas mCan = null;
    private Paint mDrawPaint = null;
    private Paint mBitmapPaint = null;
    private Rect mSrcRect = null;
    private Rect mDstRect = null;
    private Canvas mOutCanvas = null;
    private Paint mOutPaint = null;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRoundEffect(boolean bRoundEffectEnabled) {
        this.bRoundEffectEnabled = bRoundEffectEnabled;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resourceId) {
        super.setImageResource(resourceId);
    }

    /**
     * The result is drawn into the shared mBitmapArgb. It is sized by the first caller after the
     * view size last changed, so
     * later calls with other sizes reuse that size, and each call overwrites the bitmap returned
     * before.
     */
    private Bitmap getCicleBitmap2(Bitmap bitmap, int pixels, int pixels2) {
        if (mBitmapArgb == null) {
            BeanLog.v(TAG, "roundcreate create getCicleBitmap2 bitmap");
            mBitmapArgb = Bitmap.createBitmap(pixels, pixels2,
                    Bitmap.Config.ARGB_8888);
        }
        Canvas can = new Canvas(mBitmapArgb);
        can.drawColor(0xff000000, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        RectF rectF = new RectF(0, 0, pixels, pixels2);
        paint.setAntiAlias(true);
        can.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff000000);
        // The radius is half the shorter side. For example, 200x100 gives a circle of radius 50
        // centred at (100, 50).
        can.drawCircle(rectF.centerX(), rectF.centerY(),
                Math.min(rectF.width() / 2f, rectF.height() / 2f), paint);
        // SRC_IN keeps bitmap pixels only where the circle already set alpha, so the circle must
        // be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        can.drawBitmap(bitmap, new Rect(0, 0, pixels, pixels2), new Rect(0, 0,
                pixels, pixels2), paint);
        return mBitmapArgb;
    }

    public Bitmap getCicleBitmap(Bitmap bitmap, int pixels, int pixels2) {
        return getCicleBitmap2(bitmap, pixels, pixels2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long starttime = System.currentTimeMillis();
        Drawable drawable = getDrawable();
        if (null == drawable) {
            return;
        }
        if (!(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        // Get bitmap from drawable
        Bitmap tmpBitmap = ((BitmapDrawable) drawable).getBitmap();
        if (tmpBitmap == null) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        // Created at the current view size and recreated when that size changes. RGB_565 holds no
        // alpha, so the round clip has to come from the separate ARGB_8888 bitmap.
        if (null == mScaledBitmapArgb || mScaledBitmapArgb.getWidth() != w
                || mScaledBitmapArgb.getHeight() != h) {
            BeanLog.v(TAG, "roundimage create scaled bitmap");
            mScaledBitmapArgb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            mCan = null;
            mBitmapArgb = null;
        }

        // Draw the source bitmap scaled into mScaledBitmapArgb
        if (mCan == null) {
            mCan = new Canvas(mScaledBitmapArgb);
        }
        if (mDrawPaint == null) {
            mDrawPaint = new Paint();
        }
        // The canvas is reused, so the last frame is cleared before redrawing.
        mCan.drawColor(0xff000000, PorterDuff.Mode.CLEAR);
        mDrawPaint.setColor(0xff000000);
        mCan.drawARGB(0, 0, 0, 0);
        if (null == mSrcRect) {
            mSrcRect = new Rect(0, 0, tmpBitmap.getWidth(),
                    tmpBitmap.getHeight());
        } else {
            mSrcRect.set(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
        }
        if (null == mDstRect) {
            mDstRect = new Rect(0, 0, w, h);
        } else {
            mDstRect.set(0, 0, w, h);
        }
        // Stretches the whole source to w x h without keeping its aspect ratio.
        mCan.drawBitmap(tmpBitmap, mSrcRect, mDstRect, mDrawPaint);
        if (mBitmapPaint == null) {
            mBitmapPaint = new Paint();
        }
        mBitmapPaint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        BeanLog.v(TAG, "roundimage ondraw");
        if (bRoundEffectEnabled) {
            BeanLog.v(TAG, "roundimage bRoundEffectEnabled");
            drawRoundImage(canvas, mScaledBitmapArgb, w, h);
        } else {
            BeanLog.v(TAG, "roundimage not bRoundEffectEnabled");
            canvas.drawBitmap(mScaledBitmapArgb, 0, 0, mBitmapPaint);
        }

        long costTime = System.currentTimeMillis() - starttime;
        BeanLog.v(TAG, "RoundImageView.onDraw()," + "costTime:" + costTime);
    }

    /**
     * Using mOutCanvas to draw round image.
     */
    private void drawRoundImage(Canvas canvas, Bitmap sourceBitmap, int Width,
            int Height) {
        // Relies on mDstRect having been set by onDraw in the same pass. Shares mBitmapArgb with
        // getCicleBitmap2, so whichever runs first after a view size change fixes its size.
        if (mBitmapArgb == null) {
            BeanLog.v(TAG, "roundcreate create getCicleBitmap2 bitmap");
            mBitmapArgb = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        }
        if (mOutCanvas == null) {
            mOutCanvas = new Canvas(mBitmapArgb);
        } else {
            mOutCanvas.setBitmap(mBitmapArgb);
        }
        if (mOutPaint == null) {
            mOutPaint = new Paint();
        }

        mOutPaint.setAntiAlias(true);
        mOutPaint.setColor(0xff000000);

        // Draw circle
        mOutCanvas.drawCircle(mDstRect.centerX(), mDstRect.centerY(),
                Math.min(mDstRect.width() / 2f, mDstRect.height() / 2f),
                mOutPaint);
        // Order matters: the opaque circle sets the alpha, and SRC_IN then keeps only the part of
        // the bitmap inside it.
        mOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mOutCanvas.drawBitmap(sourceBitmap, mDstRect, mDstRect, mOutPaint);
        canvas.drawBitmap(mBitmapArgb, 0, 0, mBitmapPaint);
    }
}
