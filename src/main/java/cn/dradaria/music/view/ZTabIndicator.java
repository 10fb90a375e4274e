/*
 * Draws a fixed-size indicator bitmap along the top edge, centred horizontally on a position the
 * caller sets through setStartX. Until that setter is first called, onDraw recomputes the position
 * as a quarter of the view width on every draw. Once the setter has been called, the stored value
 * is used.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class ZTabIndicator extends View {

	private float mStartX = 0;
	private Context mContext;
	private boolean initFlag = true;

	public ZTabIndicator(Context context) {
		super(context);
		mContext = context;
	}

	public ZTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ZTabIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setStartX(float startX) {
		BeanLog.v("start", "setStartX:" + startX);
		mStartX = startX;
		// Clearing the flag stops onDraw from overwriting the caller's position.
		initFlag = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (initFlag) {
			// For a 400-pixel-wide view this centres the indicator at x = 100.
			mStartX = 0.25f * getWidth();
			BeanLog.v("start", "mStartX:" + mStartX);
		}
		drawIndicatorView(canvas);
	}

	protected void drawIndicatorView(Canvas canvas) {
		int indicatorWidth = mContext.getResources().getDimensionPixelSize(
				R.dimen.ark_76_px);
		int indicatorHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.ark_16_px);
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ark_common_tab_indicator_opacity);
		bitmap = Bitmap.createScaledBitmap(bitmap, indicatorWidth,
				indicatorHeight, true);
		// Subtracting half the scaled width centres the bitmap on mStartX, so a 76-pixel-wide
		// bitmap at mStartX 100 starts at x = 62.
		canvas.drawBitmap(bitmap, mStartX - bitmap.getWidth() / 2, 0, null);
		float w = bitmap.getWidth() / 2;
		BeanLog.v("start", "drawBitmap,mStartX,width:" + mStartX + "," + w);
		RectF rectf = new RectF();
		rectf.set(mStartX - bitmap.getWidth() / 2, this.getHeight()
				- bitmap.getHeight(), mStartX + bitmap.getWidth() / 2,
				this.getHeight());
	}

}
