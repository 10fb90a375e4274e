/*
 * Shows a four-bar now-playing meter whose bars animate while music plays and stand still when it
 * doesn't. setVisibility picks a state from MusicUtils.isPlaying: 0 when gone, 1 when visible but
 * not playing, 2 when visible and playing. In states 1 and 2, and only while attached to a window,
 * a broadcast receiver listens for the play-state action and makes that choice again on each
 * broadcast. The attach and detach callbacks register and drop the receiver and restore the
 * animation for the saved state, while setPauseDrawable puts up fixed meter images without
 * touching the state or the receiver.
 */
package cn.dradaria.music.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class MusicPlayingIndicator extends LinearLayout  {

    private ImageView mLeftImage;
    private ImageView mRightImage;
    private ImageView mThirdImage;
    private ImageView mFourImage;
    private AnimationDrawable mLeftAnimation;
    private AnimationDrawable mRightAnimation;
    private AnimationDrawable mThirdAnimation;
    private AnimationDrawable mFourAnimation;
    /**
     * Set by the window callbacks; registerReceiver does nothing while it is false.
     */
    private boolean mAttachedToWindow;
    private int mCurrentState = 0; // initially set to 'not playing'
    /**
     * Checked by both register and unregister, so the receiver is never registered twice, and
     * unregisterReceiver, which Context rejects for a receiver that is not registered, is skipped.
     */
    private boolean mReceiverRegistered = false;
    private BroadcastReceiver mNowPlayingReceiver = new NowPlayingReceiver();
    private Context mContext;

    /**
     * Only the XML-inflation constructor exists. The four images are added in this order, and the
     * four AnimationDrawables are loaded once here and reused by every start and stop.
     */
    public MusicPlayingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLeftImage = new ImageView(context);
        this.addView(mLeftImage);

        mRightImage = new ImageView(context);
        this.addView(mRightImage);

        mThirdImage = new ImageView(context);
        this.addView(mThirdImage);

        mFourImage = new ImageView(context);
        this.addView(mFourImage);

        mLeftAnimation = (AnimationDrawable) context.getResources().getDrawable(R.anim.nowplaying_meter_1);

        mRightAnimation = (AnimationDrawable) context.getResources().getDrawable(R.anim.nowplaying_meter_2);

        mThirdAnimation = (AnimationDrawable) context.getResources().getDrawable(R.anim.nowplaying_meter_3);

        mFourAnimation = (AnimationDrawable) context.getResources().getDrawable(R.anim.nowplaying_meter_4);
    }

    public void setPauseDrawable() {
        // Calls super directly to skip this class's setVisibility override, so the play state and
        // the receiver stay as they were; the fixed images remain until startAnimation puts the
        // animation drawables back.
        super.setVisibility(VISIBLE);
        BeanLog.d("", "setPauseDrawable() mReceiverRegistered=" + mReceiverRegistered);
        mLeftImage.setImageResource(R.drawable.indicator_nowplaying_meter_5);
        mRightImage.setImageResource(R.drawable.indicator_nowplaying_meter_2);
        mThirdImage.setImageResource(R.drawable.indicator_nowplaying_meter_3);
        mFourImage.setImageResource(R.drawable.indicator_nowplaying_meter_6);
        mLeftImage.setVisibility(View.VISIBLE);
        mRightImage.setVisibility(View.VISIBLE);
        mThirdImage.setVisibility(View.VISIBLE);
        mFourImage.setVisibility(View.VISIBLE);
    }

    private void registerReceiver() {
        // Before attachment nothing is registered; onAttachedToWindow registers later if the saved
        // state is not 0.
        if (mAttachedToWindow && !mReceiverRegistered) {
            IntentFilter f = new IntentFilter();
            f.addAction("cn.dradaria.music.preset.playstatechanged");
            mContext.registerReceiver(mNowPlayingReceiver, f);
            mReceiverRegistered = true;
        }
    }

    private void setPlayState(int playState) {
        // The state is stored first, so onAttachedToWindow can restore it after a detach.
        mCurrentState = playState;
        switch (playState) {
            case 0:
                // not playing: stop listening and stop the animation
                unregisterReceiver();
                stopAnimation();
                break;

            case 1:
                // Visible but not playing: keeps listening for changes and puts the animation
                // drawables on the images, then stops them so the bars stand still.
                registerReceiver();
                startAnimation();
                stopAnimation();
                break;

            case 2:
                registerReceiver();
                startAnimation();
                break;

            default:
                BeanLog.d("PlayingIndicator", "setPlayState: unexpected state " + playState);
                break;
        }
    }

    private void startAnimation() {

        mLeftImage.setImageDrawable(mLeftAnimation);
        mRightImage.setImageDrawable(mRightAnimation);
        mThirdImage.setImageDrawable(mThirdAnimation);
        mFourImage.setImageDrawable(mFourAnimation);

        // AnimationDrawable.start does nothing while it is already running, so stopping first
        // makes each call restart the meters from their first frame.
        mLeftAnimation.stop();
        mRightAnimation.stop();
        mThirdAnimation.stop();
        mFourAnimation.stop();

        mLeftAnimation.start();
        mRightAnimation.start();
        mThirdAnimation.start();
        mFourAnimation.start();
    }

    private void stopAnimation() {
        mLeftAnimation.stop();
        mRightAnimation.stop();
        mThirdAnimation.stop();
        mFourAnimation.stop();
    }

    private final class NowPlayingReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The intent's contents are not read; each broadcast only triggers a fresh isPlaying
            // check. It never picks state 0, so hiding happens only through setVisibility.
            if (MusicUtils.isPlaying()) {
                setPlayState(2);
            } else {
                setPlayState(1);
            }
        }
    }

    private void unregisterReceiver() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mNowPlayingReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        // State 0 means hidden, so nothing resumes. For 1 and 2 the receiver is registered here
        // because it was refused earlier while detached.
        if (mCurrentState != 0) {
            registerReceiver();
            if (mCurrentState == 1) {
                stopAnimation();
            } else if (mCurrentState == 2) {
                startAnimation();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops broadcasts to a view that is off screen; mCurrentState is
        // kept for the next attach.
        unregisterReceiver();
        mAttachedToWindow = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // INVISIBLE matches neither branch, so the state, the receiver and the animation stay as
        // they were. For example, VISIBLE while paused gives state 1: the receiver is on and the
        // bars stand still.
        if (visibility == View.VISIBLE) {
            if (MusicUtils.isPlaying()) {
                setPlayState(2);
            } else {
                setPlayState(1);
            }
        } else if (visibility == View.GONE) {
            setPlayState(0);
        }
    }
}
