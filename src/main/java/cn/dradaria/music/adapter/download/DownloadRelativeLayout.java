/*
 * Binds a layout row to the download of one music id. It registers a listener with the shared
 * MusicDownloadManager and redraws the row's progress bar, size text and state icon as progress
 * and status callbacks arrive. A tap is turned into a pause, reorder or resume call, chosen by the
 * last status seen. setMusicId must run before toggleDownload because it fetches the manager.
 * Attaching and detaching swap the row's listener in and out for the bound id, and status values
 * flow from the listener into mState, which toggleDownload reads.
 */
package cn.dradaria.music.adapter.download;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.adapter.fusion.CommonDownloadListener;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.externalutils.Music;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class DownloadRelativeLayout extends RelativeLayout {
    /**
     * -1 means no id is bound. setMusicId resets it to -1 for an invalid id, and
     * onAttachedToWindow checks it before registering again.
     */
    private long mMusicId = -1;
    private String mBitrate = null;
    private MusicDownloadManager mDm;
    private LayoutDownloadListener mlistener;
    /**
     * True while mlistener is registered for mMusicId. It stops a second registration and tells
     * detach whether a swap is needed.
     */
    private boolean isAddListener = false;

    /**
     * Last status reported by the listener or passed to setState. It starts at 190, which
     * toggleDownload sends to moveDownloadToFirst.
     */
    private int mState = 190;
    private TextView mStateInfo = null;
    /**
     * Bound to the looper of the thread that constructs the view. The listener posts icon updates
     * through it when a callback arrives on a thread not named main.
     */
    private Handler mHandler = new Handler();

    public DownloadRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mlistener = new LayoutDownloadListener(context, this);
    }

    public DownloadRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadRelativeLayout(Context context) {
        this(context, null);
    }

    public void setStateView(TextView state) {
        mStateInfo = state;
    }

    /**
     * If mlistener is registered for a previous id, that id is first given a plain
     * CommonDownloadListener and the flag is cleared. The new id and bitrate are then stored and
     * mlistener is registered for the new id. An id that Music.isValidId rejects leaves the row
     * unbound with mMusicId -1.
     */
    public void setMusicId(long musicId, String bitrate) {
        if (mMusicId != -1 && isAddListener) {
            mDm.addDownloadListener(mMusicId, new CommonDownloadListener(getContext()));
            isAddListener = false;
        }

        if (!isAddListener) {
            mMusicId = musicId;
            mBitrate = bitrate;
            mDm = MusicDownloadManager.getInstance(getContext().getApplicationContext());
            if (Music.isValidId(mMusicId)) {
                mDm.addDownloadListener(mMusicId, mlistener);
                isAddListener = true;
            } else {
                mMusicId = -1;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isAddListener) {
            mDm.addDownloadListener(mMusicId, new CommonDownloadListener(getContext()));
            isAddListener = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // mDm is non-null here, because mMusicId only leaves -1 inside setMusicId after the
        // manager has been fetched.
        super.onAttachedToWindow();
        if (mMusicId != -1 && !isAddListener) {
            mDm.addDownloadListener(mMusicId, mlistener);
            isAddListener = true;
        }
    }
    /**
     * Divides both byte counts by 1048576 to get megabytes, rounds each half-up to two decimals
     * through BigDecimal, then joins them as current/total with an M suffix and a trailing space.
     * For example, 1572864 and 5242880 bytes give "1.5M/5.0M ", because the float drops trailing
     * zeros.
     */
    public static String getStateFormat(long currentBytes,long totalBytes)
    {
    	float cufs = new BigDecimal(String.valueOf(currentBytes/(1024*1024f))).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	    float sizes = new BigDecimal(String.valueOf(totalBytes/(1024*1024f))).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	    String mState= cufs+"M"+"/"+sizes+"M"+" ";
	    return mState;
    	

    }
    /**
     * Holds the row only through a WeakReference, so the listener keeps no strong reference to it.
     * Each callback runs the CommonDownloadListener handling first, then updates the row only if
     * it still exists.
     */
    private static final class LayoutDownloadListener extends CommonDownloadListener {

        private WeakReference<DownloadRelativeLayout> layoutRef = null;

        public LayoutDownloadListener(Context context, DownloadRelativeLayout layout) {
            super(context);
            layoutRef = new WeakReference<DownloadRelativeLayout>(layout);
        }

        @Override
        public final void onDownloadProgressChanged(long id, long currentBytes, long totalBytes) {
            super.onDownloadProgressChanged(id, currentBytes, totalBytes);
            // The percentage is truncated toward zero. For example, 3 MB of 8 MB gives 37.5, which
            // is stored as 37.
            final int progress = (int) (((float) currentBytes / (float) totalBytes) * 100);
            DownloadRelativeLayout layout = layoutRef.get();
            if (layout != null) {
                ProgressBar p = (ProgressBar) layout.findViewById(R.id.download_progress);
                // The size text is updated only when the progress bar is also found and a state
                // view was set with setStateView.
                if (null != p) {
                    p.setProgress(progress);
                    if (layout.mStateInfo != null) {
                    	layout.mStateInfo.setText(DownloadRelativeLayout.getStateFormat(currentBytes,totalBytes));
                    }
                }
            }
        }

        @Override
        public final void onDownloadStatusChanged(long id, final int status) {
            super.onDownloadStatusChanged(id, status);
            BeanLog.d("test", "onDownloadStatusChanged state: " + status);
            DownloadRelativeLayout layout = layoutRef.get();
            if (layout != null) {
                final ImageView t = (ImageView) layout.findViewById(R.id.state);
                if (null != t) {
                    // Stored only when the state icon view exists. toggleDownload later branches
                    // on this value.
                    layout.mState = status;

                    // All six of these status values show the download icon. The last three read
                    // mState, which was just set to status, so they test the same value.
                    if (status == 193 || status == 495
                            || status == 496
                            || 492 == layout.mState
                            || 491 == layout.mState
                            || 498 == layout.mState) {
                    	
        				BeanLog.v("tag", "download state " +Thread.currentThread().getName());
                    	// Compares the current thread's name with "main" to decide whether to set
                    	// the icon directly or post the change through the layout's handler. Each
                    	// branch below repeats this check.
                    	if("main".equals(Thread.currentThread().getName()))
                    	{
                    		BeanLog.v("tag","download state 2 "+Thread.currentThread().getName());
                    		t.setImageResource(R.drawable.download_svg);
                    		}else{
                    			layout.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    	t.setImageResource(R.drawable.download_svg);
                                    }
                                });
                    		}
                    } else if (status == 190) {

                    	if("main".equals(Thread.currentThread().getName()))
                    	{
                    		t.setImageResource(R.drawable.download_item_wait);
                    	}else{
                                layout.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    	t.setImageResource(R.drawable.download_item_wait);
                                    }
                                });
                    	}
                    } else if (status == 192) {
                    	if("main".equals(Thread.currentThread().getName()))
                    	{
                    		t.setImageResource(R.drawable.download_item_start_svg);
                    	}else{
                    		layout.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                	t.setImageResource(R.drawable.download_item_start_svg);
                                }
                            });
                    	}
                    } else if (status == 200) {
                        BeanLog.d("download success");

                    }
                }
            }
        }
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    /**
     * Picks the action from mState: 192 pauses, 190 calls moveDownloadToFirst, and every other
     * value resumes. The bitrate given to setMusicId is used when it is present; otherwise the
     * preferred quality from DownloadUtil is used.
     */
    public void toggleDownload() {
        BeanLog.d("test", "layout toggleDownload state: " + mState);
        String bitrate;
        if (mBitrate == null) {
            bitrate = DownloadUtil.getDownloadQuality(getContext());
        } else {
            bitrate = mBitrate;
        }
        // A final copy, so the dialog's click handler can read the chosen bitrate.
        final String quality = bitrate;
        if (mState == 192) {
            mDm.pauseDownload(mMusicId, bitrate, false);
        } else {
            if (mState == 190) {
                mDm.moveDownloadToFirst(mMusicId, bitrate, false);
            } else {
                // Any exception from the network checks, the dialog or the resume call is printed,
                // and the tap then has no further effect.
                try {
                    // 当用户点击开始下载时，若此时是移动网络
                    if (NetworkHelper.isNetworkConnected(getContext().getApplicationContext())
                            && MusicUtils.getBooleanPref(getContext(), "only_wifi_download_switch", true)
                            && !NetworkHelper.isWifiConnected(getContext().getApplicationContext())) {

                        // Reached when a network is connected, the wifi-only preference is on (it
                        // defaults to true) and wifi is not connected. Confirming the dialog turns
                        // the preference off before resuming, so later taps resume without asking.
                        MusicUtils.createNetworkRemindDialog(getContext(), new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                MusicUtils.setBooleanPref(getContext(), "only_wifi_download_switch", false);
                                mDm.resumeDownload(mMusicId, quality, false);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        mDm.resumeDownload(mMusicId, quality, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
