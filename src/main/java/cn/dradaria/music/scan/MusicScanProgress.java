/*
 * Keeps static, process-wide state for one scan progress dialog. initScanProgress inflates the
 * layout and creates the dialog if none exists. It wires the skip button to set the skip flag,
 * dismiss the dialog and stop the service. showScanProgress shows the dialog and starts a
 * time-driven percent refresh on mHandler. dismissScanProgress and clear stop that refresh.
 * isSkipScan lets the caller decide whether to import the results.
 */
package cn.dradaria.music.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;

import com.dradaria.widget.NubiaAlertDialog;

public class MusicScanProgress {
	private static final String TAG = "MusicScanProgress";
	/**
	 * Used only with this class's own mHandler, so sharing the value with MusicScanManager's
	 * message causes no clash.
	 */
	private static final int MSG_SCAN_REFRESH_PROGRESS = 0x10;
	/**
	 * Delays in ms between refresh steps, before and after the shown percent reaches 99.
	 */
	private static final int REFRESH_PROGRESS_QUICK = 200;
	private static final int REFRESH_PROGRESS_SLOW = 2000;
	
	private static View mView;
	/**
	 * Reset to false by showScanProgress and clear, so each run starts unskipped.
	 */
	private static boolean mIsSkipScan = false;
	private static Button mScanSkipBtn;
	private static ProgressBar mScanProgressBar;
	private static TextView mScanPercentTextView;	
	private static NubiaAlertDialog mDialog = null;
	private static String mShowStr;
	
	/**
	 * With a null argument nothing is built, so a later showScanProgress finds no dialog and shows
	 * nothing.
	 */
	public static void initScanProgress(final Context context, final IMusicScanService musicScanService) {
		if (context == null || musicScanService == null) {
			BeanLog.e(TAG, "initScanProgress failed");
			return;
		}
		
		BeanLog.d(TAG, "initScanProgress");
		mShowStr = context.getResources().getString(R.string.already_scan);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.scan_progress, null, false);
		mScanProgressBar = (ProgressBar)mView.findViewById(R.id.scanmusic_progressbar);
		mScanPercentTextView = (TextView) mView.findViewById(R.id.scanpercenet_textview);
		mScanSkipBtn = (Button)mView.findViewById(R.id.scan_skip_btn);
		
		mScanSkipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// The flag is set before stopScan, so the finish handler sees it and skips the
				// import.
				mIsSkipScan = true;
				
				try {
					if (null != musicScanService) {
						BeanLog.d(TAG, "onClick, stop scan");
						dismissScanProgress();
						musicScanService.stopScan();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// An existing dialog is reused; MusicScanManager calls clear() first, so a fresh one is
		// normally built.
		if (mDialog == null) {
			mDialog = CommonControlUtil.BeanMusicAlertDialog(context)
					.setMyCancelable(false).setMyView(mView).mycreate();
			BeanLog.d(TAG, "null == mDialog");
		} else {
			BeanLog.d(TAG, "null != mDialog");
		}
	}
	
	public static void showScanProgress(final Context context) {
		if (mDialog != null) {
			BeanLog.d(TAG, "showScanProgress");
			mIsSkipScan = false;
			
			// A non-Activity context, or a finishing Activity, leaves the dialog hidden and the
			// refresh not started.
			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					BeanLog.e(TAG, "showScanProgress,error:activity was finished!");
				}else {
					mDialog.show();
					DisplayMetrics dm = new DisplayMetrics();   
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);   
					mDialog.getWindow().setLayout((int)(dm.widthPixels), LayoutParams.WRAP_CONTENT);
					mDialog.getWindow().setGravity(Gravity.BOTTOM);
					// Removing first keeps a single refresh chain, restarted at 0 percent.
					mHandler.removeMessages(MSG_SCAN_REFRESH_PROGRESS);
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_REFRESH_PROGRESS, 0, 0));
				}
			}
		}
	}
	
	public static void dismissScanProgress() {
		BeanLog.d(TAG, "dismissScanProgress");
		
		mHandler.removeMessages(MSG_SCAN_REFRESH_PROGRESS);
		if (mDialog != null) {
			mDialog.dismiss();
			// Dropping the reference makes the next initScanProgress build a new dialog.
			mDialog = null;
		}
	}

	public static boolean isSkipScan() {
		return mIsSkipScan;
	}
	
	public static void clear() {
		BeanLog.d(TAG, "clear");
		
		// mHandler is a static field, so it can still be null if clear runs during class
		// initialization.
		if (null != mHandler) {
			mHandler.removeMessages(MSG_SCAN_REFRESH_PROGRESS);
		}

		mView = null;
		
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
        mIsSkipScan = false;
		mScanSkipBtn = null;
		mScanProgressBar = null;
		mScanPercentTextView = null;
		mShowStr = null;
	}
	
	/**
	 * Progress is driven by time: each message shows arg1 percent and reposts arg1 + 1 after 200
	 * ms. Starting from 0, it reaches 99 after 99 steps, about 19.8 s. It then stays at 99,
	 * reposting every 2000 ms until dismissScanProgress() or clear() removes the messages.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			Message msgQuickRefresh = null;
			
			switch (msg.what) {
			case MSG_SCAN_REFRESH_PROGRESS:
				BeanLog.d(TAG, "showScanProgress MSG_SCAN_REFRESH_PROGRESS");
				
				int refreshDelayTime = REFRESH_PROGRESS_QUICK;
				
				if (msg.arg1 > 99) {
					msg.arg1 = 99;
					refreshDelayTime = REFRESH_PROGRESS_SLOW;
				}
				
				if (null != mScanProgressBar) {
					mScanProgressBar.setProgress(msg.arg1);
				}
				
				if (null != mScanPercentTextView) {
					// For example, 42 is shown as the already_scan string followed by "42%".
					mScanPercentTextView.setText(mShowStr + String.valueOf(msg.arg1) 
							+ "%");
				}
				
				// A new message is built because msg is recycled once handleMessage returns.
				msgQuickRefresh = mHandler.obtainMessage();
				msgQuickRefresh.what = MSG_SCAN_REFRESH_PROGRESS;
				msgQuickRefresh.arg1 = msg.arg1 + 1;
				
				mHandler.sendMessageDelayed(msgQuickRefresh, refreshDelayTime);
				break;
			default:
			}
		}
	};
}
