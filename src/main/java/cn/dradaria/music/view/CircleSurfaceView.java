/*
 * Draws seven white outlined circles that drift around the centre of a transparent surface,
 * animated on a background HandlerThread. surfaceCreated starts the thread and posts the first
 * frame message, and surfaceChanged builds each circle's radius, alpha and random wave parameters
 * from the width. Each DrawHandler message clears the canvas, draws every circle offset by
 * products of sines of mCount, advances mCount, and posts the next frame after 30 ms while the
 * view is attached and not paused. mLock guards the circle array and the thread/handler pair,
 * which surfaceDestroyed tears down.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.dradaria.music.util.BeanLog;

public class CircleSurfaceView extends SurfaceView implements
SurfaceHolder.Callback {
	/** 定义圆圈的个数 */
	private static final int CIRCLE_COUNT = 7;
	private double mCount = 0;
	private boolean mFlag = true;
	/** 异步绘制刷新线程 */
	private HandlerThread mAsyncThread;
	private DrawHandler mAsyncHandler;

	private boolean mIsAttchWindow = false;
	/**
	 * Per-circle stroke alpha (0–255), indexed the same as the radius table in initData.
	 */
	private int[] CIRCLE_TRANSPARENT = { 0x33, 0x66, 0x99, 0x66, 0x33, 0x42,
			0x1A };
	static private int TIME_INTERVAL = 30;
	public CircleSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Placing the surface above the window with a translucent format lets the CLEAR pass in
		// each frame leave the background visible behind the circles.
		this.setZOrderOnTop(true);   
		getHolder().setFormat(PixelFormat.TRANSLUCENT);  
	}

	@Override
	protected void onAttachedToWindow() {
		BeanLog.d("test", "onAttachedToWindow");
		mIsAttchWindow = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		BeanLog.d("test", "onDetachedFromWindow");
		mIsAttchWindow = false;
		super.onDetachedFromWindow();
	}
	
	/** 为每个圆设置一些随机参数 */
	private void initData(float larger) {
		// With width 1000, larger = (1000 - 140) / 2 = 430, so amplitude = 21.5 and circle 3 gets
		// 21.5 + 15 = 36.5 pixels of sway.
		float amplitude = larger/20f;
		float[] array = {larger, larger*0.86f, larger*0.85f, larger*0.8f,
				larger*0.8f, larger*0.68f, larger*0.64f};
		synchronized (mLock) {
		for (int i = 0; i < 7; i++) {
			Circles[i] = new CircleInfo();
			Circles[i].radius = array[i];
			/** alpha值，可以变化 */
			Circles[i].alpha = CIRCLE_TRANSPARENT[i];
			Circles[i].amplitude = amplitude + i*5;
			// 周期
			Circles[i].periodX = Math.random() * 20 + 20;
			Circles[i].periodY = Math.random() * 20 + 20;
			
			Circles[i].periodX2 = Math.random() * 20 + 20;
			Circles[i].periodY2 = Math.random() * 20 + 20;
			
			Circles[i].phaseX = Math.random() * 6.28;
			Circles[i].phaseY = Math.random() * 6.28;
			
			Circles[i].phaseX2 = Math.random() * 6.28;
			Circles[i].phaseY2 = Math.random() * 6.28;
		}
		}
	}

	/** 自定义可以重置参数的圆 */
	private final class CircleInfo {
		float radius;
		int alpha;
		double periodX;
		double periodY;
		Double phaseX;
		Double phaseY;
		float amplitude;
		
		double periodX2;
		double periodY2;
		Double phaseX2;
		Double phaseY2;
		
	}

	/** 定义存放7个圈的数组对象 */
	private CircleInfo[] Circles = new CircleInfo[CIRCLE_COUNT + 1];
	private Object mLock = new Object();

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		BeanLog.d("test", "surfaceDestroyed");
		synchronized (mLock) {
			if (mAsyncThread != null) {
				// Dropping queued frames before quitting stops further draws on the destroyed
				// surface; handleMessage rechecks mAsyncHandler for null before rescheduling.
				mAsyncHandler.removeCallbacksAndMessages(null);
				mAsyncHandler = null;
				mAsyncThread.quit();
				mAsyncThread = null;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		BeanLog.d("test", "surfaceCreated");
		synchronized (mLock) {
			mAsyncThread = new HandlerThread("anmi",
					Thread.NORM_PRIORITY);
			mAsyncThread.start();
			mAsyncHandler = new DrawHandler(mAsyncThread.getLooper());
			// Only one frame is posted here; every later frame is posted by handleMessage itself.
			mAsyncHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		BeanLog.d("test","width: "+ width + " height: " +height);
		initData((width-width*0.14f)/2);
	}
	
	private final class DrawHandler extends Handler {
		public DrawHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			Canvas canvas = null;
			SurfaceHolder holder = getHolder();

			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					Paint paint = new Paint();
					// 清屏
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					canvas.drawPaint(paint);
					// 绘制圆圈
					float dx;
					float dy;
					synchronized (mLock) {
					for (int i = 0; i < CIRCLE_COUNT; i++) {
						// Each offset is the product of two sines with independent periods and
						// phases, so dx stays within ±1.2·amplitude and dy within ±amplitude, with
						// an irregular path.
						dx = (float) (Math.sin((mCount / Circles[i].periodX)
								+ Circles[i].phaseX)
								* Math.sin(mCount / Circles[i].periodY + Circles[i].phaseY)
								* Circles[i].amplitude*1.2);
						
						dy = (float) (Math.sin((mCount / Circles[i].periodX2)
								+ Circles[i].phaseX2)
								* Math.sin(mCount / Circles[i].periodY2 + Circles[i].phaseY2)
								* Circles[i].amplitude);
						
						float centerX = canvas.getWidth() / 2 + dx;
						float centerY = canvas.getHeight() / 2 + dy;

						Paint circlePaint = new Paint();
						circlePaint.setColor(Color.WHITE);
						circlePaint.setAntiAlias(true);
						circlePaint.setStrokeWidth(2F);
						circlePaint.setAlpha(Circles[i].alpha);
						circlePaint.setStyle(Paint.Style.STROKE);

						canvas.drawCircle(centerX, centerY, Circles[i].radius, circlePaint);
					}
					}

					// mCount rises by 0.7 per frame until another step would pass
					// Double.MAX_VALUE, then falls back toward zero and turns around again.
					if (mFlag && (mCount + 0.7 > Double.MAX_VALUE)) {
						mFlag = false;
					}
					if (!mFlag && (mCount - 0.7 <= 0)) {
						mFlag = true;
					}

					if (mFlag) {
						mCount = mCount + 0.7;
					} else {
						mCount = mCount - 0.7;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (mIsAttchWindow && !PAUSE) {
					synchronized (mLock) {
						if (mAsyncHandler != null && mAsyncThread.isAlive()) {
							// Clearing the queue first keeps a single pending frame even if
							// startCircleSurfaceView also posted one.
							mAsyncHandler.removeCallbacksAndMessages(null);
							mAsyncHandler.sendEmptyMessageDelayed(0,
									TIME_INTERVAL);
						}
					}
				}
			}
		}
	}

	private boolean PAUSE = false;
	public void pauseCircleSurfaceView() {
			// The frame in progress still finishes; it simply does not schedule the next one.
			PAUSE = true;
	}
	
	public void startCircleSurfaceView() {
		PAUSE = false;
		if (mAsyncHandler != null) {
			// Restarts the loop, since a paused loop has no message left in the queue.
			mAsyncHandler.sendEmptyMessageDelayed(0, TIME_INTERVAL);
		}
	}
}
