/*
 * Shows an online recommendation screen made of two groups: recommended playlists, with a single
 * hot-song tile at the front, and hot radio channels. loadData rebuilds both groups and, when a
 * network is connected, starts three manager requests. Their listeners hold the fragment weakly,
 * fill the groups in mGroupList and call onComplete once isAllDataLoaded sees both groups full.
 * Tapping a tile opens a detail activity for playlists and the hot-song tile. Tapping a radio tile
 * fetches that channel's songs, inserts them through MusicUtils and adds them to the current
 * playlist.
 */
package cn.dradaria.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaHotSongManager;
import cn.dradaria.music.sdk.api.NubiaPlaylistManager;
import cn.dradaria.music.sdk.api.NubiaRadioManager;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;
import cn.dradaria.music.sdk.data.RadioEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.sdk.model.PlaylistModel;
import cn.dradaria.music.sdk.model.RadioModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.ThemeColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineRecommendFragment extends BaseListGridFragment implements
        Handler.Callback {
    private static final String TAG = "OnlineRecommendFragment";

    /**
     * Page size for the channel song request, which always asks for page 1.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Upper bound for the fill pass in onGetRadioType; isAllDataLoaded also needs exactly this
     * many radio tiles.
     */
    private static final int MAX_HOT_RADIO_COUNT = 9;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler();
    private NubiaRadioManager mRadioManager;
    private PlaylistListener mPlayListInfoListener;
    private RadioListener mListener;
    private NubiaPlaylistManager mPlaylistManager;
    private HotSongListener mHotSongListener;
    private NubiaHotSongManager mHotSongManager;
    /**
     * Set from the last successful radio type result; each of these two lists is null when its key
     * is missing from that result.
     */
    private List<RadioEntry> mPublicRadioList;
    private List<RadioEntry> mArtistRadioList;
    /**
     * Channel fields recorded in itemClick for the request in flight, and read when its songs
     * arrive.
     */
    private int mCurrentChannelType;
    private String mCurrentChannelId;
    private String mCurrentChannelName;

    /**
     * Positions of the two groups that loadData adds, in this order.
     */
    private static final int GROUP_INDEX_RECOMMEND_PLAYLIST = 0;
    private static final int GROUP_INDEX_RECOMMEND_RADIO = 1;

    /**
     * Receives radio type and channel song results. It holds the fragment only weakly, so a
     * pending callback does not keep a destroyed fragment reachable.
     */
    private static final class RadioListener implements
            NubiaRadioManager.INubiaRadioListener {
        private WeakReference<OnlineRecommendFragment> fragmentRef;

        public RadioListener(OnlineRecommendFragment fragment) {
            super();
            fragmentRef = new WeakReference<OnlineRecommendFragment>(fragment);
        }

        /**
         * After this, isFragmentGone returns true and both callbacks return without touching the
         * fragment; onDestroy calls it.
         */
        public final void clearFragment() {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        public final boolean isFragmentGone() {
            return fragmentRef == null || fragmentRef.get() == null;
        }

        /**
         * Rebuilds the hot radio group from the radio type result. Channels named in
         * R.array.hot_radio_list come first, in array order, then other channels fill up to
         * MAX_HOT_RADIO_COUNT.
         */
        @Override
        public final void onGetRadioType(
                HashMap<String, ArrayList<RadioEntry>> result, int errorCode) {
            BeanLog.d(TAG, "onGetRadioType() result=" + errorCode);
            if (!isFragmentGone()) {
                OnlineRecommendFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    switch (errorCode) {
                    case 0:
                        fragment.mPublicRadioList = new ArrayList<RadioEntry>();
                        fragment.mArtistRadioList = new ArrayList<RadioEntry>();
                        HashMap<String, RadioEntry> hotRadioMap = new HashMap<String, RadioEntry>();

                        // Each list is read from the result under a fixed category key; a null
                        // list is skipped by the checks below.
                        fragment.mPublicRadioList = result.get("公共频道");
                        fragment.mArtistRadioList = result.get("音乐人频道");

                        if ((fragment.mPublicRadioList != null)
                                && fragment.mPublicRadioList.size() > 0) {
                            for (int i = 0; i < fragment.mPublicRadioList.size(); i++) {
                                // Channels are keyed by name, so an artist channel with the same
                                // name as a public channel replaces it in the map.
                                hotRadioMap.put(fragment.mPublicRadioList
                                        .get(i).mRadioName, fragment.mPublicRadioList
                                        .get(i));
                            }
                        }
                        if ((fragment.mArtistRadioList != null)
                                && fragment.mArtistRadioList.size() > 0) {
                            for (int i = 0; i < fragment.mArtistRadioList.size(); i++) {
                                hotRadioMap.put(fragment.mArtistRadioList
                                        .get(i).mRadioName, fragment.mArtistRadioList
                                        .get(i));
                            }
                        }

                        String[] thisHotRadioList = fragment.mContext
                                .getResources().getStringArray(
                                        R.array.hot_radio_list);
                        // The group is cleared before refilling so a repeated result does not
                        // stack tiles.
                        GroupInfo hotRadioGroupInfo = fragment.mGroupList
                                .get(GROUP_INDEX_RECOMMEND_RADIO);
                        hotRadioGroupInfo.mModelList.clear();

                        if (thisHotRadioList != null) {
                            // This preferred pass has no cap of its own; only the fill pass below
                            // checks MAX_HOT_RADIO_COUNT.
                            for (int j = 0; j < thisHotRadioList.length; j++) {
                                RadioEntry entry;
                                entry = hotRadioMap.get(thisHotRadioList[j]);
                                if (entry != null) {
                                    MediaModel model = new RadioModel(
                                            fragment.mContext);
                                    boolean ret = model.createFromPracelable(
                                            fragment.mContext, entry);
                                    if (ret) {
                                        BeanLog.d(
                                                TAG,
                                                "onGetRadioType() model.mTitle="
                                                        + model.mTitle);
                                        BeanLog.d(
                                                TAG,
                                                "onGetRadioType() model.mImageUrl="
                                                        + model.mImageUrl);
                                        hotRadioGroupInfo.mModelList.add(model);
                                    }
                                    // Removed whether or not the model was built, so the fill pass
                                    // can never add the same channel again.
                                    hotRadioMap
                                            .remove(thisHotRadioList[j]);
                                }
                            }
                        }

                        // The fill pass takes leftover channels in HashMap iteration order, which
                        // is not defined. modelSize grows even when a model fails to build. For
                        // example, with 4 preferred tiles and 10 leftovers, at most 5 more are
                        // taken, giving 9 tiles when every model builds.
                        int modelSize = hotRadioGroupInfo.mModelList.size();
                        Iterator<Map.Entry<String, RadioEntry>> iter = hotRadioMap
                                .entrySet().iterator();
                        while (iter.hasNext() && modelSize < MAX_HOT_RADIO_COUNT) {
                            Map.Entry<String, RadioEntry> entry = iter.next();
                            RadioEntry radioEntry = entry.getValue();
                            if (radioEntry != null) {
                                MediaModel model = new RadioModel(
                                        fragment.mContext);
                                boolean ret = model.createFromPracelable(
                                        fragment.mContext, radioEntry);
                                if (ret) {
                                    BeanLog.d(
                                            TAG,
                                            "onGetRadioType() model.mTitle="
                                                    + model.mTitle);
                                    BeanLog.d(
                                            TAG,
                                            "onGetRadioType() model.mImageUrl="
                                                    + model.mImageUrl);
                                    hotRadioGroupInfo.mModelList.add(model);
                                }
                                modelSize++;
                            }
                        }
                        hotRadioMap.clear();

                        // onComplete runs only when both groups are full, so whichever of the
                        // three results arrives last triggers it.
                        if (fragment.isAllDataLoaded()) {
                            fragment.onComplete();
                        }
                        break;
                    // -900 and -800 leave mState unchanged; any other nonzero code sets
                    // LOAD_ERROR.
                    case -900:
                        break;
                    case -800:
                        break;
                    default:
                        fragment.mState = State.LOAD_ERROR;
                        break;
                    }
                }
            }
        }

        @Override
        public final void onGetRadio(List<MusicEntry> list, int errorCode) {
            if (isFragmentGone() || fragmentRef == null
                    || fragmentRef.get() == null) {
                return;
            }
            OnlineRecommendFragment fragment = fragmentRef.get();
            // A result for a channel that a later tap has replaced is dropped.
            if (fragment.mListener != this) {
                return;
            }
            fragment.startPlayChannelMusic(list, errorCode);
        }
    }

    /**
     * Handles the song list for the tapped channel. A null or empty list never reaches the error
     * switch, so mState stays as it was for it.
     */
    private void startPlayChannelMusic(List<MusicEntry> list, int errorCode) {
        if (list != null && list.size() > 0) {
            BeanLog.d("startPlayChannelMusic()", "count = " + list.size());
            switch (errorCode) {
            case 0:
                final int channelType = mCurrentChannelType;
                final String channelId = mCurrentChannelId;
                final String channelName = mCurrentChannelName;
                // The insert and the playlist update run in a later message on mHandler, not
                // inside the manager callback.
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Inserts the songs and returns their ids; a null array means nothing is
                        // added to the playlist.
                        long[] ids = MusicUtils.bulkInsertSongInfo2(mContext,
                                (ArrayList) list);
                        if (ids != null) {
                            BeanLog.d(TAG,
                                    "startPlayChannelMusic() mCurrentChannelType="
                                            + mCurrentChannelType);
                            BeanLog.d(TAG,
                                    "startPlayChannelMusic() mCurrentChannelId="
                                            + mCurrentChannelId);
                            BeanLog.d(
                                    TAG,
                                    "startPlayChannelMusic() mCurrentChannelName="
                                            + mCurrentChannelName);
                            // The channel type, id and name were recorded in itemClick when the
                            // request was made, and copied above when the result arrived.
                            MusicUtils.addRadioToCurrentPlaylist(mContext, ids,
                                    channelType, channelId,
                                    channelName);
                        }
                    }
                });
                break;
            // -900 returns while the other cases break; both end the method without posting
            // anything.
            case -900:
                mState = State.NETWORK_UNAVAIL;
                return;
            case -800:
                mState = State.LOAD_NULL;
                break;
            default:
                mState = State.LOAD_ERROR;
                break;
            }
        }
    }

    /**
     * Receives playlist results and fills the first group. Only onGetPlaylistList changes the
     * fragment; the other callbacks only log.
     */
    private static final class PlaylistListener implements
            NubiaPlaylistManager.INubiaPlaylistListener {
        private WeakReference<OnlineRecommendFragment> fragmentRef;

        public PlaylistListener(OnlineRecommendFragment fragment) {
            super();
            fragmentRef = new WeakReference<OnlineRecommendFragment>(fragment);
        }

        public final void clearFragment() {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        public final boolean isFragmentGone() {
            return fragmentRef == null || fragmentRef.get() == null;
        }

        @Override
        public final void onGetPlaylistList(int errorCode,
                List<PlaylistEntry> list) {
            BeanLog.d(TAG, "onGetPlayList,errorCode:" + errorCode);

            if (!isFragmentGone()) {
                OnlineRecommendFragment fragment = fragmentRef.get();
                if (fragment != null && list != null) {
                    if (errorCode == 0) {
                        // Replaces the playlists of the group with the new result; a hot-song
                        // tile that arrived first stays ahead of them. A successful but empty
                        // result sets the state to LOAD_ALL after the completion check.
                        GroupInfo thisGroupInfo = fragment.mGroupList
                                .get(GROUP_INDEX_RECOMMEND_PLAYLIST);
                        // For example, with a hot tile followed by five playlists, first is 1 and
                        // subList(1, 6) is cleared, leaving the tile. With only playlists, first
                        // is 0 and the whole group is cleared.
                        int first = thisGroupInfo.mModelList.size() > 0
                                && thisGroupInfo.mModelList.get(0) instanceof MusicModel ? 1 : 0;
                        thisGroupInfo.mModelList.subList(first, thisGroupInfo.mModelList.size()).clear();
                        // Entries whose model fails to build are skipped, which can leave the
                        // group short of the six that isAllDataLoaded needs.
                        for (int index = 0; index < list.size(); index++) {
                            PlaylistEntry entry = list.get(index);
                            MediaModel model = new PlaylistModel(
                                    fragment.mContext);
                            boolean ret = model.createFromPracelable(
                                    fragment.mContext, entry);
                            if (ret) {
                                thisGroupInfo.mModelList.add(model);
                            }
                        }

                        if (fragment.isAllDataLoaded()) {
                            fragment.onComplete();
                        }
                        if (list.size() == 0) {
                            fragment.mState = State.LOAD_ALL;
                        }
                    } else {
                        // Only a non-null list reaches this branch; a null list is ignored
                        // whatever the error code.
                        fragment.onError(errorCode, null);
                    }
                }
            }
        }

        /**
         * Logs only; this screen takes playlists from onGetPlaylistList alone.
         */
        @Override
        public final void onGetPlaylistRecommend(int errorCode,
                List<PlaylistEntry> list) {
            BeanLog.d(TAG, "onGetPlaylistRecommend,errorCode:" + errorCode);
        }

        @Override
        public final void onGetPlaylistTagList(int errorCode,
                List<String> tagList) {
            BeanLog.d(TAG, "onGetPlaylistRecommend,errorCode:" + errorCode);
        }

        @Override
        public final void onGetPlaylistInfo(int errorCode,
                List<MusicEntry> list) {
            BeanLog.d(TAG, "onGetPlayListInfo,errorCode:" + errorCode);
        }
    }

    /**
     * Receives the recommended songs and turns the first one into a single hot-song tile at the
     * front of the first group.
     */
    private static final class HotSongListener implements
            NubiaHotSongManager.IHotSongListener {
        private WeakReference<OnlineRecommendFragment> fragmentRef;

        public HotSongListener(OnlineRecommendFragment fragment) {
            super();
            fragmentRef = new WeakReference<OnlineRecommendFragment>(fragment);
        }

        public final void clearFragment() {
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        public final boolean isFragmentGone() {
            return fragmentRef == null || fragmentRef.get() == null;
        }

        @Override
        public final void onGetMusicEntry(List<MusicEntry> list, int errorCode) {
            if (!isFragmentGone()) {
                OnlineRecommendFragment fragment = fragmentRef.get();
                if (fragment != null && list != null) {
                    if (errorCode == 0) {
                        // Index 0 is the same group as GROUP_INDEX_RECOMMEND_PLAYLIST, so the tile
                        // sits with the playlists.
                        GroupInfo hotSongGroupInfo = fragment.mGroupList.get(0);
                        // The i <= 0 bound limits the loop to the first entry of the list.
                        for (int i = 0; i <= 0 && i < list.size(); i++) {
                            MusicEntry entry = list.get(i);
                            // The title is replaced only while the fragment is attached.
                            // needLoadImage and getModelDefaultImage recognise the tile by this
                            // exact title.
                            if (fragment.isAdded()) {
                                entry.mSongName = fragment.getResources()
                                        .getString(R.string.recommend_hot_song);
                            }
                            // The image URL is cleared so the tile uses the themed default image
                            // from getModelDefaultImage.
                            entry.mImageUrlEntry = null;
                            MediaModel model;
                            model = new MusicModel(fragment.mContext);
                            boolean ret = model.createFromPracelable(
                                    fragment.mContext, entry);
                            if (ret) {
                                BeanLog.d(TAG,
                                        "onGetMusicEntry, add MusicModel, debug");
                                // Inserted at position 0 so the tile stays ahead of playlists that
                                // arrived earlier; onGetPlaylistList keeps a MusicModel at that
                                // position.
                                hotSongGroupInfo.mModelList.add(0, model);
                            }
                        }

                        if (fragment.isAllDataLoaded()) {
                            fragment.onComplete();
                        }
                    } else {
                        fragment.onError(errorCode, null);
                    }
                }
            }
        }
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    protected int getDefaultDrawableId(MediaModel model) {
        return R.drawable.grid_music;
    }

    /**
     * Radio models always load images. A MusicModel titled with the hot-song string does not, and
     * every other model does.
     */
    @Override
    protected boolean needLoadImage(int group, MediaModel model) {
        boolean needLoadImage = true;
        if (!(model instanceof RadioModel)) {
            String recommendHotSong = getResources().getString(
                    R.string.recommend_hot_song);
            if (model instanceof MusicModel
                    && model.mTitle.equals(recommendHotSong)) {
                needLoadImage = false;
            }
        }
        return needLoadImage;
    }

    /**
     * For the hot-song tile, returns a themed grid bitmap built at scale 0.7 from
     * R.drawable.recommend_hot_song; every other model, or a null drawable, gives null.
     */
    @Override
    protected Bitmap getModelDefaultImage(int width, int height,
            MediaModel model) {
        BeanLog.d(TAG, "getModelDefaultImage() width=" + width);
        BeanLog.d(TAG, "getModelDefaultImage() height=" + height);
        if (model instanceof MusicModel) {
            String recommendHotSong = getResources().getString(
                    R.string.recommend_hot_song);
            if (model.mTitle.equals(recommendHotSong)) {
                BitmapDrawable dr = ThemeColor.getGridDrawable(mContext, width,
                        height, 0.7d, R.drawable.recommend_hot_song);
                if (null != dr) {
                    return dr.getBitmap();
                }
            }
        }
        return null;
    }

    /**
     * Turns the group display on and the more control off before the base class builds its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGroupVisiable(true);
        setMoreVisiable(false);
    }

    /**
     * Each manager is fetched once, using the application context. If getInstance throws, the
     * stack trace is printed and that manager stays null. super.onActivityCreated runs only after
     * all three attempts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BeanLog.d(TAG, "onActivityCreated() savedInstanceState = "
                + savedInstanceState);
        if (mRadioManager == null) {
            try {
                mRadioManager = NubiaRadioManager.getInstance(mContext
                        .getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mPlaylistManager == null) {
            try {
                mPlaylistManager = NubiaPlaylistManager
                        .getInstance(mContext.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mHotSongManager == null) {
            try {
                mHotSongManager = NubiaHotSongManager.getInstance(mContext
                        .getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void moreClick(int group) {
        String groupName = mGroupList.get(group).sGroupTitle;
        BeanLog.d(TAG, "more clicked,group=" + groupName);
    }

    /**
     * Ignores out-of-range positions, then dispatches on the model's mType together with its
     * class: 2 with RadioModel plays a channel, 0 with PlaylistModel opens a playlist, 3 with
     * MusicModel opens the hot-song list. Any other pairing does nothing.
     */
    @Override
    protected void itemClick(int group, int index) {
        boolean isValid = true;
        if (mGroupList.size() <= group) {
            isValid = false;
        }
        if (isValid && mGroupList.get(group).mModelList.size() <= index) {
            isValid = false;
        }
        if (isValid) {

            MediaModel model = mGroupList.get(group).mModelList.get(index);
            if (model.mType == 2
                    && model instanceof RadioModel) {
                doUmengEvent(getUmengEventId(), getUmengEventKey(),
                        "radio");
                // Offline taps show a toast and send no request; the channel fields keep their
                // previous values.
                if (!NetworkHelper.isNetworkConnected(mContext)) {
                    ToastUtil
                            .showMessage(mContext.getApplicationContext(),
                                    R.string.network_unavailable,
                                    Toast.LENGTH_SHORT);
                    return;
                }

                // A request entry is rebuilt from the tile; the numeric media id becomes the
                // string channel id.
                RadioEntry radioEntry = new RadioEntry();
                radioEntry.mType = ((RadioModel) model).mRadioType;
                radioEntry.mRadioId = String.valueOf(model.mMediaId);
                radioEntry.mRadioName = model.mTitle;

                mCurrentChannelType = radioEntry.mType;
                mCurrentChannelId = radioEntry.mRadioId;
                mCurrentChannelName = radioEntry.mRadioName;

                // Each channel request gets its own listener so only the latest result is used.
                mListener = new RadioListener(this);
                try {

                    // The preference defaults to true. When it is on and Wi-Fi is not connected,
                    // the request waits for the user to confirm in the dialog.
                    if (MusicUtils.getBooleanPref(
                            mContext.getApplicationContext(),
                            "only_wifi_download_switch", true)
                            && !NetworkHelper.isWifiConnected(mContext
                                    .getApplicationContext())) {
                        MusicUtils.createNetworkRemindDialog(getActivity(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        // Confirming turns the preference off for later taps too,
                                        // then sends the request. The handler reads mListener when
                                        // clicked, so a newer tap's listener would be used.
                                        MusicUtils
                                                .setBooleanPref(
                                                        mContext.getApplicationContext(),
                                                        "only_wifi_download_switch",
                                                        false);
                                        ToastUtil
                                                .showMessage(
                                                        mContext.getApplicationContext(),
                                                        R.string.close_wifi_remind,
                                                        Toast.LENGTH_SHORT);
                                        mRadioManager.getRadioAsync(radioEntry,
                                                1, PAGE_SIZE, mListener);
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        mRadioManager.getRadioAsync(radioEntry, 1, PAGE_SIZE,
                                mListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (model.mType == 0
                    && model instanceof PlaylistModel) {
                doUmengEvent(getUmengEventId(), getUmengEventKey(),
                        "playlist");
                Intent Icube = new Intent();
                Icube.setClass(mContext, OnlinePlayListDetailActivity.class);
                // Playlist tiles pass their media id with type 2.
                Icube.putExtra("playlistnetid", model.mMediaId);
                Icube.putExtra("playlisttitle", model.mTitle);
                Icube.putExtra("playlisttype", 2);
                mContext.startActivity(Icube);
            } else if (model.mType == 3
                    && model instanceof MusicModel) {
                doUmengEvent(getUmengEventId(), getUmengEventKey(),
                        "hotsongs");
                Intent Icube = new Intent();
                Icube.setClass(mContext, OnlinePlayListDetailActivity.class);
                // The hot-song tile passes its subtitle as the net id, with type 6, rather than a
                // media id.
                Icube.putExtra("playlistnetid", model.mSubTitle);
                Icube.putExtra("playlisttitle", model.mTitle);
                Icube.putExtra("playlisttype", 6);
                mContext.startActivity(Icube);
            }
        }
    }

    @Override
    protected void loadData() {
        BeanLog.d(TAG, "loadData() +++");

        mGroupList.clear();
        GroupInfo hotSongGroup = new GroupInfo();
        hotSongGroup.sGroupTitle = getResources().getString(
                R.string.recommend_playlist);
        hotSongGroup.sTag = "";
        mGroupList.add(hotSongGroup);
        GroupInfo hotRadioGroup = new GroupInfo();
        hotRadioGroup.sGroupTitle = getResources().getString(
                R.string.recommend_hot_radio);
        hotRadioGroup.sTag = "";
        mGroupList.add(hotRadioGroup);

        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(mContext);
        if (isNetworkConnected) {
            String tag = getResources().getString(R.string.type_all);
            // Listeners are reused unless missing or cut from the fragment, so a pending result
            // can still land.
            if (mPlayListInfoListener == null
                    || mPlayListInfoListener.isFragmentGone()) {
                mPlayListInfoListener = new PlaylistListener(this);
            }
            mPlaylistManager.getPlaylistsByTag(mContext, 10, 5, tag,
                    mPlayListInfoListener);

            if (mHotSongListener == null || mHotSongListener.isFragmentGone()) {
                mHotSongListener = new HotSongListener(this);
            }
            mHotSongManager.getRecommendSongsSync(mHotSongListener);

            // This may be a listener that an earlier channel tap created; it also handles radio
            // type results.
            if (mListener == null || mListener.isFragmentGone()) {
                mListener = new RadioListener(this);
            }
            mRadioManager.getRadioTypeAsync(mListener);
        }
    }

    /**
     * Cuts every listener's link to the fragment so results arriving after destruction are
     * dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListener != null) {
            mListener.clearFragment();
        }
        if (mPlayListInfoListener != null) {
            mPlayListInfoListener.clearFragment();
        }
        if (mHotSongListener != null) {
            mHotSongListener.clearFragment();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns false once detached from its activity and true otherwise; no message is acted on.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (getActivity() == null) {
            return false;
        }
        return true;
    }

    /**
     * True only with exactly two groups, the first holding 6 models and the second
     * MAX_HOT_RADIO_COUNT. For example, 1 hot tile plus 5 playlists and 9 radios pass; 8 radios do
     * not, so onComplete is not called.
     */
    @Override
    protected boolean isAllDataLoaded() {
        boolean flag = false;
        if (2 == mGroupList.size()) {
            for (int groupIndex = 0; groupIndex < mGroupList.size(); groupIndex++) {
                GroupInfo info = mGroupList.get(groupIndex);
                if (info == null || info.mModelList == null
                        || groupIndex == 0 && 6 != info.mModelList.size()) {
                    return flag;
                }
                if (groupIndex != 0 && MAX_HOT_RADIO_COUNT != info.mModelList.size()) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * The event id and the event key are both the simple class name.
     */
    private String getUmengEventId() {
        return OnlineRecommendFragment.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return OnlineRecommendFragment.class.getSimpleName();
    }

    /**
     * Sends one event with a single key and value pair, only when StatisticsEvent.UMENG_OPEN is
     * set.
     */
    private void doUmengEvent(String EventId, String key, String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(key, value);
            StatisticsEvent.onEvent(mContext, EventId, hashMap);
        }
    }
}
