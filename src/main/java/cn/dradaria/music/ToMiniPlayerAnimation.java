/*
 * Shows the app icon in its own translucent window and moves it vertically from a given y toward
 * the mini player bar near the bottom left. start adds the window and starts a daemon Timer that
 * fires every 10 ms. Each tick posts MOVE_MESSAGE to MoveHandler, which calls updatePosition on
 * the handler's thread to advance the speed and y. end cancels the timer, drops queued ticks and
 * removes the window, and quit also blocks further updates. mIsDraging stops a second start from
 * adding the window while it is shown.
 */
package cn.dradaria.music;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @Description: Mini弹出动画
 */
public class ToMiniPlayerAnimation {
	interface AnimationListener {}

	/**
	 * The negative start speed moves the icon up first; adding 0.4 per tick then turns it
	 * downward.
	 */
	private static final double INIT_SPEED = -10;
	private static final double INIT_ACCELERATION = 0.4;	
	private static final int MOVE_MESSAGE = 1;
	/**
	 * Pixel coordinates with y growing downward, so a run ends once mCurrentY reaches mFinalY.
	 */
	private double mCurrentX,mCurrentY,mFinalX,mFinalY;
	
	private double mCurrentSpeed = INIT_SPEED;
	private double mAcceleration = INIT_ACCELERATION;
	private boolean mIsDraging, mIsAttachWindow = false;
	private ImageView mDragView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private TimerTask mMoveTimerTask;
	private Timer mMoveTimer;

	private Context mContext;
	private AnimationListener mAnimationListener;

	private Handler mMoveHandler;

	
	ToMiniPlayerAnimation(Context context) {
		mContext = context.getApplicationContext();

		// The caller's window manager gives the icon's window that screen's token; the
		// application's has none, and adding the window through it fails.
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mWindowParams = new WindowManager.LayoutParams();

		mDragView = new ImageView(mContext);
		mDragView.setAlpha((float) 0.7);
		mDragView.setImageResource(R.drawable.ark_ic_launcher);
		mDragView.setPadding(0, 0, 0, 0);

		mIsAttachWindow = true;

		// A Handler built without a looper uses the constructing thread's looper, so construct
		// this object on a thread that has one (the main thread) for window updates to run there.
		mMoveHandler = new MoveHandler();
		mMoveTimer = null;

		initPosition();
	}


	/**
	 * Clearing the attach flag makes updatePosition ignore all later ticks, since nothing sets the
	 * flag back, and then any run in progress is ended.
	 */
	void quit() {
		mMoveHandler.removeCallbacksAndMessages(null);
		mIsAttachWindow = false;

		this.end();
	}

	private void initPosition() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// X stays fixed at half the bar side length; the final y is the screen height minus one
		// side length, e.g. 1920 - 144 = 1776.
		mFinalX = mCurrentX = mContext.getResources().getDimension(R.dimen.ark_music_player_bar_sidelen) / 2.0F;
		mFinalY = dm.heightPixels
				- mContext.getResources().getDimension(R.dimen.ark_music_player_bar_sidelen);

		BeanLog.d("initPosition final(x,y) = " + mFinalX + "," + mFinalY + "curr(x) = " + mCurrentX);
	}

	/**
	 * Speed and acceleration are replaced for this run; end later restores the speed to INIT_SPEED
	 * but keeps the acceleration set here.
	 */
	void start(int x, int y, int initSpeed, int initAcce) {
		mCurrentSpeed = initSpeed;
		mAcceleration = initAcce;
		this.start(x, y);
	}


	/**
	 * x is ignored; the icon starts at mCurrentX and the given y.
	 */
	void start(int x, int y) {
		if(!mIsDraging) {
			mCurrentY = y;

			mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
			mWindowParams.x = (int)mCurrentX;
			mWindowParams.y = (int)mCurrentY;

			mWindowParams.height = mContext.getResources().getDimensionPixelSize(
					R.dimen.ark_minibar_playanmi_imagesize);
			mWindowParams.width = mContext.getResources().getDimensionPixelSize(
					R.dimen.ark_minibar_playanmi_imagesize);
			// LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS let the window be placed in screen
			// coordinates, even partly off screen.
			mWindowParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			mWindowParams.format = PixelFormat.TRANSLUCENT;
			mWindowParams.windowAnimations = 0;
			mWindowManager.addView(mDragView, mWindowParams);

			mIsDraging = true;

			// Cancelling any old timer keeps a single tick source running.
			if (mMoveTimer != null) {
				mMoveTimer.cancel();

			}
			mMoveTimer = new Timer(true);
			mMoveTimerTask = new TimerTask() {

				public void run() {
					Message message = new Message();
					message.what = MOVE_MESSAGE;
					mMoveHandler.sendMessage(message);
				}
			};

			mMoveTimer.schedule(mMoveTimerTask, 0, 10);

		}
	}

	void updatePosition() {

		if(mIsDraging && mIsAttachWindow) {
			// Speed changes first, then position: starting from -10 with 0.4, tick one moves y by
			// -9.6 and tick two by -9.2. After 25 ticks the speed reaches 0 and the icon starts
			// falling.
			mCurrentSpeed += mAcceleration;
			mCurrentY += mCurrentSpeed;
			if(mCurrentY < mFinalY) {
				BeanLog.d("updatePosition = " + mCurrentX + "," + mCurrentY);
				mWindowParams.y = (int)mCurrentY;
				mWindowManager.updateViewLayout(mDragView, mWindowParams);
			}else {
				this.end();
			}
		}

	}

	void end() {
		if(mIsDraging) {

			if (mMoveTimer != null) {
				mMoveTimer.cancel();
				mMoveTimer.purge();
				mMoveTimer = null;

				// Removing queued ticks after cancelling keeps a late message from updating the
				// removed view.
				mMoveHandler.removeMessages(MOVE_MESSAGE);
			}
			mCurrentSpeed = INIT_SPEED;

			mWindowManager.removeView(mDragView);
			mIsDraging = false;

			if (mAnimationListener != null) {


			}

		}
	}

	void setAnimationListener(AnimationListener animationListener) {
		this.mAnimationListener = animationListener;
	}

	private final class MoveHandler extends Handler {
		public final void handleMessage(Message message){
			switch(message.what) {
			case MOVE_MESSAGE :
				updatePosition();
				break;
			}
		}
	}

}
