/*
 * Hosts a CosmosView animation and starts it once the activity is created. It pauses the animation
 * when the screen turns off, and on screen-on restarts it only if mState shows the last request
 * was to run. A screen on/off receiver is registered when the view is created and unregistered
 * when it is destroyed. onResume and onPause set the view's leave flag, and the shared image
 * manager is obtained on attach and its cache closed on detach.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.music.fusion.CurrentAlbumImageManager;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.CosmosView;

public class CosmosFragment extends Fragment {
    private static final String TAG = "CosmosFragment";

    private CosmosView mCosmosSurfaceView;
    private CurrentAlbumImageManager mImageManager;
    /**
     * True unless pauseCosmosAnimation was the later of the two control calls; only the screen-on
     * branch reads it.
     */
    private boolean mState = true;

    public void onThemeChanged() {

    }

    private void registerReceiverSafe() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The filter is copied into a new IntentFilter before registering; this registration is
        // balanced by the unregister in onDestroyView.
        getActivity().registerReceiver(mStatusListener, new IntentFilter(filter));

    }

    private void unRegisterReceiverSafe() {
        getActivity().unregisterReceiver(mStatusListener);
    }
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.v(TAG, "action:" + action);
            // Screen-off always pauses, while screen-on resumes only when the animation was not
            // paused through pauseCosmosAnimation.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (mState){
                    mCosmosSurfaceView.startCircleSurfaceView();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mCosmosSurfaceView.pauseCircleSurfaceView();
            }
        }
    };
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mImageManager = CurrentAlbumImageManager.getInstance(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mImageManager!=null){
            mImageManager.closeCache();
        }
        // Cleared so startCosmosAnimation and pauseCosmosAnimation only record mState after
        // detach.
        mCosmosSurfaceView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.music_cosmos_layout, container,
                false);
        // In landscape the same layout is inflated a second time and that copy is used.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.music_cosmos_layout, container,
                    false);
        }
        mCosmosSurfaceView=(CosmosView)view.findViewById(R.id.surface);
        // The whole tree is then drawn through a hardware layer with a default Paint.
        view.buildLayer();
        view.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        registerReceiverSafe();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First start of the animation; onCreateView has already found the surface view by this
        // point.
        mCosmosSurfaceView.startCircleSurfaceView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCosmosSurfaceView.setLeaveFlag(false);
        StatisticsEvent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The leave flag is false while the fragment is resumed and true from onPause on.
        mCosmosSurfaceView.setLeaveFlag(true);
        StatisticsEvent.onPageEnd(getClass().toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiverSafe in onCreateView; a view created again later registers
        // again.
        unRegisterReceiverSafe();
    }

    public void startCosmosAnimation(){
        // mState is updated even when the view is gone, so a later screen-on follows the latest
        // request.
        mState = true;

        if (mCosmosSurfaceView!=null) {
            BeanLog.d(TAG, "startCircleSurfaceView,[debug],mstate:" + mState);
            mCosmosSurfaceView.startCircleSurfaceView();
        }
    }
    public void pauseCosmosAnimation(){
        mState = false;

        if (mCosmosSurfaceView!=null) {
            BeanLog.d(TAG, "pauseCosmosAnimation,[debug],mstate:" + mState);
            mCosmosSurfaceView.pauseCircleSurfaceView();
        }
    }
}
