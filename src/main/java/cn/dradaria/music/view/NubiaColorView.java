package cn.dradaria.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.music.preset.R;

/**
 * The backdrop of most screens, painted in the colours of a ThemeColor theme. Effect types:
 * 0 the theme's dark background; 1 the theme's two-colour gradient over that background, at
 * mShadeAlpha opacity; 3 a blurred picture given with setMixBitmap (the gradient while there is
 * none); 4 the gradient fading to black at the bottom. A change started with startChange or
 * startBlur fades the new look in over the old one while mStep runs from 0 to 255; setting mStep
 * to 255 shows the new look at once.
 */
public class NubiaColorView extends View {
    private static final int EFFECT_BACKGROUND = 0;
    private static final int EFFECT_GRADIENT = 1;
    private static final int EFFECT_BLUR = 3;
    private static final int EFFECT_GRADIENT_SHADOW = 4;
    private static final int STEP_DONE = 255;
    private static final long CHANGE_MS = 400;
    /** A picture that arrives this soon after lTickEntry is shown without a fade. */
    private static final long ENTRY_MS = 600;

    /** Progress of the running change, 0 to 255; 255 means none is running. */
    public int mStep = STEP_DONE;
    /** Opacity of the gradient over the dark background in effect 1, 0 to 255. */
    public int mShadeAlpha = 255;
    /** Set by the home screen while its theme follows the pictures of the find page. */
    public boolean bDetectThemeColor = false;
    /** When the screen was entered (System.currentTimeMillis()). */
    public long lTickEntry = 0;

    private int mEffectType;
    private int mColorIndex;
    private int mOldColorIndex;
    private Bitmap mMixBitmap;
    private Bitmap mOldMixBitmap;
    private long mChangeStart;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrc = new Rect();
    private final Rect mDst = new Rect();

    public NubiaColorView(Context context) {
        this(context, null);
    }

    public NubiaColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NubiaColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NubiaColorView,
                defStyleAttr, 0);
        mEffectType = a.getInt(R.styleable.NubiaColorView_colortype, EFFECT_GRADIENT);
        mColorIndex = clampIndex(a.getInt(R.styleable.NubiaColorView_colortheme,
                ThemeColor.iColorTheme));
        a.recycle();
        mOldColorIndex = mColorIndex;
    }

    /** The theme index, 0 to 4, as in ThemeColor.iColorTheme. */
    public void setColorIndex(int index) {
        mOldColorIndex = mColorIndex;
        mColorIndex = clampIndex(index);
    }

    public void setEffectType(int type) {
        mEffectType = type;
    }

    /** Fades from the colours before the last setColorIndex to the new ones. */
    public void startChange() {
        beginStep();
    }

    /** The picture for effect 3; null brings back the gradient. startBlur shows it. */
    public void setMixBitmap(Bitmap bitmap) {
        mOldMixBitmap = mMixBitmap;
        mMixBitmap = bitmap;
    }

    public void startBlur() {
        mEffectType = EFFECT_BLUR;
        beginStep();
        if (lTickEntry > 0 && System.currentTimeMillis() - lTickEntry < ENTRY_MS) {
            mStep = STEP_DONE;
        }
    }

    private void beginStep() {
        mStep = 0;
        mChangeStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStep < STEP_DONE) {
            long elapsed = SystemClock.uptimeMillis() - mChangeStart;
            mStep = (int) Math.min(STEP_DONE, elapsed * STEP_DONE / CHANGE_MS);
        }
        boolean changing = mStep < STEP_DONE;
        if (mEffectType == EFFECT_BLUR) {
            if (changing) {
                drawPicture(canvas, mOldMixBitmap, mOldColorIndex, 255);
            }
            drawPicture(canvas, mMixBitmap, mColorIndex, mStep);
        } else {
            if (changing) {
                drawTheme(canvas, mOldColorIndex, 255);
            }
            drawTheme(canvas, mColorIndex, mStep);
        }
        if (changing) {
            postInvalidateOnAnimation();
        }
    }

    private void drawPicture(Canvas canvas, Bitmap bitmap, int index, int alpha) {
        if (bitmap == null || bitmap.isRecycled()) {
            drawGradient(canvas, index, alpha, false);
            return;
        }
        // centre crop: scale the picture to cover the view and cut what overflows
        int w = getWidth();
        int h = getHeight();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if ((long) bw * h > (long) bh * w) {
            int cw = (int) ((long) bh * w / Math.max(h, 1));
            mSrc.set((bw - cw) / 2, 0, (bw + cw) / 2, bh);
        } else {
            int ch = (int) ((long) bw * h / Math.max(w, 1));
            mSrc.set(0, (bh - ch) / 2, bw, (bh + ch) / 2);
        }
        mDst.set(0, 0, w, h);
        mPaint.setShader(null);
        mPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, mSrc, mDst, mPaint);
    }

    private void drawTheme(Canvas canvas, int index, int alpha) {
        if (mEffectType == EFFECT_GRADIENT_SHADOW) {
            drawGradient(canvas, index, alpha, true);
            return;
        }
        mPaint.setShader(null);
        mPaint.setColor(ThemeColor.iColorLevel2[index]);
        mPaint.setAlpha(alpha);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        if (mEffectType != EFFECT_BACKGROUND) {
            drawGradient(canvas, index, alpha * Math.max(0, Math.min(255, mShadeAlpha)) / 255,
                    false);
        }
    }

    /** The gradient ThemeColor.getGraidentBackground draws, in the colours of theme index. */
    private void drawGradient(Canvas canvas, int index, int alpha, boolean shadow) {
        int w = getWidth();
        int h = getHeight();
        mPaint.setShader(new LinearGradient(0, 0, w / 2, h / 2, ThemeColor.iColorLevel1[index][0],
                ThemeColor.iColorLevel1[index][1], TileMode.CLAMP));
        mPaint.setAlpha(alpha);
        canvas.drawRect(0, 0, w, h, mPaint);
        if (shadow) {
            mPaint.setShader(new LinearGradient(w / 2, 0, w / 2, h * 9 / 10, 0, 0xFF000000,
                    TileMode.CLAMP));
            mPaint.setAlpha(alpha);
            canvas.drawRect(0, 0, w, h, mPaint);
        }
        mPaint.setShader(null);
    }

    private static int clampIndex(int index) {
        return Math.max(0, Math.min(ThemeColor.iColorLevel2.length - 1, index));
    }
}
