/*
 * Runs the app's main screen: a two-page ViewPager with a local page (cosmosFragment) and an
 * online page (findFragment), plus header counters for songs and playlists. The counts come from
 * two content-provider queries on a background thread, and their results travel back to the UI
 * thread through ThreadHandler as REFRESH_PLAYLIST_SONG_COUNT with arg1 and arg2. On the first
 * launch the scan service is bound as well; it starts a scan, and its finish message reaches
 * mHandler, which opens folder selection or reports that no music was found. Page scrolling drives
 * a cross-fade between the two pages, theme broadcasts recolour the active page, and onCreate can
 * start an update check whose result opens an update dialog.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.adapter.util.SDKUtils;
import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.IMusicScanService;
import cn.dradaria.music.scan.MusicScanFoundFolder;
import cn.dradaria.music.scan.MusicScanProgress;
import cn.dradaria.music.scan.MusicScanService;
import cn.dradaria.music.upgrade.HttpUtils;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.MusicInfoLayout;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;
import cn.dradaria.upgrade.DownloadApkListener;
import cn.dradaria.upgrade.UpdateManager;
import cn.dradaria.upgrade.control.ICheckVersionListener;
import cn.dradaria.upgrade.model.CheckResult;
import cn.dradaria.upgrade.model.UpdateConfiguration;
import cn.dradaria.upgrade.model.UpdateException;

import com.dradaria.widget.NubiaAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicMainActivity extends BaseFragmentActivity {

    /**
     * Both fragments are created once in onCreate and handed to the pager by
     * TabPagerAdapter.getItem.
     */
    public CosmosFragment cosmosFragment = null;
    public FindCategoryFragment findFragment = null;
    /**
     * Index of the page shown: 0 for the local page, 1 for the online page. It is static, so every
     * instance shares it, and onCreate resets it to 0. onPageSelected, toLocaltab and toFindtab
     * keep it current, and theme handling and header clicks branch on it.
     */
    public static int mCurrentTabIndex;
    private NubiaColorView mGridentView;
    private TextView mTab1;
    private TextView mTab2;
    private ImageView mBtnSearch;
    private ImageView mBtnSetting;
    private MusicInfoLayout mMusicInfo;
    private MusicInfoLayout mPlaylistInfo;
    private TextView mMusicCount;
    private TextView mPlaylistCount;
    /**
     * Song count passed to MyCategoryActivity as found_song_cnt. It stays -1 until a count arrives
     * from ThreadHandler or from the folder-selection result, or until a scan finds nothing, which
     * sets it to 0.
     */
    private int mFoundSongCnt = -1;
    private TabPagerAdapter mAdapter;
    private ArrayList<View> mViewList;
    private ViewPager viewPager;
    private InputMethodManager mIme;
    private Context mContext;
    private RelativeLayout mLayout;
    private MiniMusicPlayBar mPlayBar;
    /**
     * Height of the mini play bar in pixels, written by the MSG_RESIZE case of mUiHandler. It is
     * static and stays 0 until that message runs.
     */
    public static int iPlayBarHeight = 0;
    /**
     * Becomes true on the first onPageSelected. Until then, switchThemeBackground does not ask the
     * local page to recolour.
     */
    private boolean mHasSelectedPage = false;
    private String[] tabTitle;
    private static String TAG = "MusicMainActivity";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Their values equal
     * the two ThreadHandler message codes below. That causes no clash, because those codes go to a
     * Handler and not to onActivityResult.
     */
    protected static final int GET_SELECT_FOLDER_REQUEST_CODE = 256;
    protected static final int BACK_FROM_MYCATEGORY_REQUEST_CODE = 257;

    /**
     * Set when the pager reaches the idle state and cleared on drag or settle. While it is set,
     * onPageScrolled returns early, so scroll callbacks after the snap in onPageScrollStateChanged
     * leave the applied shade as it is.
     */
    private boolean mViewPaperIdle = false;
    private static final int MSG_RESIZE = 1;

    /**
     * Records a theme switch flagged focusupdate that arrived while the local page was shown.
     * onPageSelected consumes it the next time the online page is selected.
     */
    private boolean mFocusUpdate = false;

    /**
     * Set when the user confirms the update dialog. downloadStart shows its toast only while this
     * is true and then clears it, so each confirmation gives at most one toast.
     */
    private boolean mUpdateClick = false;

    /**
     * Taken from the isBackActivityIn intent extra. When true, onCreate skips the update check.
     */
    private boolean mIsBackActivityIn = false;

    public static final String LOG_UPLOADING_URL = "http://platform.server.example/appLog/receiveAppLog.action";
    public static String SERVER_VERSION_CHECK_URL = "http://upgrade.server.example/apkupdate/getVersion.json";
    public static String APK_DOWNLOAD_URL = null;

    @Override
    protected void onResume() {
        // Counts are queried again on every resume, so the header picks up changes made while this
        // screen was in the background.
        super.onResume();
        queryPlaylistSongCount();
    }

    /**
     * Recolours the page that is shown. On the local page it only forwards to cosmosFragment, and
     * only after some page has been selected once. On the online page it sets the gradient view's
     * colour and effect, starts its change and notifies findFragment.
     */
    private void switchThemeBackground(){
        BeanLog.d(TAG, "switchThemeBackground() ThemeColor.iColorTheme=" + ThemeColor.iColorTheme);

        if(mCurrentTabIndex == 0){
            if(cosmosFragment != null && mHasSelectedPage)
                cosmosFragment.onThemeChanged();
        }
        else {
            mGridentView.setColorIndex(ThemeColor.iColorTheme);
            // This branch runs only when mCurrentTabIndex is not 0, so the effect type passed here
            // is 1.
            mGridentView.setEffectType(mCurrentTabIndex==0 ? 0 : 1);

            mGridentView.startChange();

            if(findFragment != null){
                findFragment.onThemeChanged();
            }
        }
    }

    /**
     * Token returned by bindToService and passed back to unbindFromService in onDestroy. It is
     * assigned only when the scan service is bound on first start.
     */
    private MusicScanService.ServiceToken mServiceToken;

    private void bindMusicScanService(){
        BeanLog.v(TAG, "bindMusicScanService() +++");

        mServiceToken = MusicScanService.bindToService(this,mScanServiceConnection);
    }

    private void unbindMusicScanService(){
        BeanLog.v(TAG, "unbindMusicScanService() +++");
        MusicScanService.unbindFromService(mServiceToken);
    }

    /**
     * Message codes for ThreadHandler. QUERY asks it to start a background count; REFRESH carries
     * the counts back, with arg1 for songs and arg2 for playlists.
     */
    private static final int QUERY_PLAYLIST_SONG_COUNT = 256;
    private static final int REFRESH_PLAYLIST_SONG_COUNT = 257;

    /**
     * Runs both provider queries on a new thread, because cursor queries can block the UI thread.
     * Only the two counts leave the thread; the cursors are closed there after they have been
     * read.
     */
    private void queryPlaylistSongCount(){
        new Thread(){
            @Override
            public void run()
            {
                // Songs come in _id order and skip rows whose data value starts with a digit,
                // since GLOB '[0-9]*' matches any text whose first character is 0 to 9. Playlists
                // must have a non-null name.
                Cursor songlist = getContentResolver().query(Uri.parse("content://nubia.music.preset/audios"), null, "data not GLOB '[0-9]*' ", null, "_id");
                Cursor playlistlist = getContentResolver().query(Uri.parse("content://nubia.music.preset/playlists"), null, "playlist_name is not null ", null, "playlist_id");

                // If the handler is not set yet, no message is sent, but the cursors are still
                // closed below.
                if(mThreadHandler != null){
                    Message msg = mThreadHandler.obtainMessage(REFRESH_PLAYLIST_SONG_COUNT);

                    // A null cursor counts as 0, so the header shows 0 for that value.
                    if(songlist != null){
                        msg.arg1 = songlist.getCount();
                    }
                    else{
                        msg.arg1 = 0;
                    }

                    if(playlistlist != null){
                        msg.arg2 = playlistlist.getCount();
                    }
                    else{
                        msg.arg2 = 0;
                    }

                    BeanLog.d(TAG, "queryPlaylistSongCount,song count:" + msg.arg1 + ",playlist count:" + msg.arg2);
                    mThreadHandler.sendMessage(msg);
                }

                // The cursors are closed only after their counts have been copied into the
                // message.
                if(songlist!=null){
                    songlist.close();
                }

                if(playlistlist!=null){
                    playlistlist.close();
                }
            }
        }.start();
    }

    /**
     * Called on the UI thread by ThreadHandler. It writes the counts as plain numbers, so 120
     * songs and 3 playlists become the texts 120 and 3.
     */
    private void refreshPlaylistSongCount(int iSongCount,int iPlaylistCount){
        if(mMusicCount != null){
            mMusicCount.setText(String.valueOf(iSongCount));
        }

        if(mPlaylistCount != null){
            mPlaylistCount.setText(String.valueOf(iPlaylistCount));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, which looks up every view by id.
        setContentView(R.layout.main_activity);
        mContext = this;

        // The extra is read only when present, so a plain launch keeps mIsBackActivityIn false and
        // runs the update check.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("isBackActivityIn")){
            mIsBackActivityIn = getIntent().getExtras().getBoolean("isBackActivityIn");
        }

        mCurrentTabIndex = 0;
        // The fragments are built before initView because the adapter created there returns these
        // exact instances from getItem.
        cosmosFragment = new CosmosFragment();
        findFragment = new FindCategoryFragment();
        // ThemeColor.mMapFocusColorIndex is static state; it is cleared so each new main screen
        // starts without entries from an earlier one.
        ThemeColor.mMapFocusColorIndex.clear();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // There are two titles, so TabPagerAdapter.getCount returns 2 and only pages 0 and 1
        // exist.
        tabTitle = new String[] {getResources().getString(R.string.local_music), getResources().getString(R.string.online_music) };
        initView();

        SDKUtils.initSDK(mContext);

        // For each of these int preferences, a stored value of 2 is rewritten as 1. So is a
        // missing value, because 2 is the default. Any other stored value is kept.
        if (MusicUtils.getIntPref(mContext, "autoGetInfo", 2) == 2) {
            MusicUtils.setIntPref(mContext, "autoGetInfo", 1);
        }
        // The download path is filled in once with the songs cache path and is left alone once a
        // value exists.
        if (MusicUtils.getStringPref(mContext, "download_path", null) == null) {
            String downloadPath = PathManager.getInstance(mContext).getCachePath(PathManager.PathTag.SONGS);
            MusicUtils.setStringPref(mContext, "download_path", downloadPath);
        }
        if (MusicUtils.getIntPref(mContext, "time_filter", 2) == 2) {
            MusicUtils.setIntPref(mContext, "time_filter", 1);
        }
        if (MusicUtils.getIntPref(mContext, "type_filter", 2) == 2) {
            MusicUtils.setIntPref(mContext, "type_filter", 1);
        }
        if (MusicUtils.getIntPref(mContext, "size_filter", 2) == 2) {
            MusicUtils.setIntPref(mContext, "size_filter", 1);
        }

        // check for a new app version unless returning from another activity
        if(!mIsBackActivityIn){
            try {
                // If the app's own package cannot be found, only a stack trace is printed and the
                // update check is skipped.
                PackageInfo mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                UpdateConfiguration.Builder builder = new UpdateConfiguration.Builder()
                        .setAllowMobileNetwork(true)
                        .setPackageName(mPackageInfo.packageName)
                        .setShowNotification(true)
                        .setSlientDownload(false)
                        .setIcon(R.drawable.about_app)
                        .setNotificationTitle(getString(R.string.update_downloading))
                        .setAppName("MusicApp")
                        .setVersionCode(mPackageInfo.versionCode)
                        .setSlientInstall(false);
                // HttpUtils.DEBUG chooses the configuration call. The debug overload takes a
                // boolean. The other takes a server address, read from the system property
                // music.upgrade.server, with a built-in default.
                if (HttpUtils.DEBUG) {
                    UpdateManager.getInstance().setUpdateConfiguration(UpdateConfiguration.Builder.getConfiguration(builder), true);
                } else {
                    UpdateManager.getInstance().setUpdateConfiguration(UpdateConfiguration.Builder.getConfiguration(builder), System.getProperty("music.upgrade.server", "http://upgrade-music30.server.example"));
                }
                // The check reports back through mCheckVersionListener, which onStop removes from
                // the update manager again.
                UpdateManager.getInstance().getVersion(getApplicationContext(), mCheckVersionListener);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        StatisticsEvent.updateOnlineConfig(mContext);
        StatisticsEvent.openActivityDurationTrack(false);

        // Created here on the main thread, so its messages are handled on the UI thread, including
        // counts posted from the query thread. It must exist before the QUERY message below and
        // before the query in onResume.
        mThreadHandler = new ThreadHandler(this);
        // first_start is cleared at once, so only the first launch binds the scan service. Later
        // launches post a count query instead, and onResume runs another count query in both
        // cases.
        if (MusicUtils.getBooleanPref(mContext, "first_start", true)) {
            MusicUtils.setBooleanPref(mContext, "first_start", false);
            bindMusicScanService();
        }else{
            mThreadHandler.sendEmptyMessage(QUERY_PLAYLIST_SONG_COUNT);
        }

        // The receiver is registered before the delayed theme broadcast below is sent, so this
        // activity receives its own broadcast.
        mThemeReceiver = new ThemeReceiver();
        IntentFilter themefilter = new IntentFilter();
        themefilter.addAction("BROADCAST_THEME_SWITCH");
        mContext.registerReceiver(mThemeReceiver, themefilter);

        // Message 0 broadcasts BROADCAST_THEME_SWITCH about 10 ms after create, which runs
        // ThemeReceiver against the current tab.
        Message msg1 = mUiHandler.obtainMessage();
        msg1.what = 0;
        mUiHandler.sendMessageDelayed(msg1, 10);

        // The play bar height is read later rather than here, because no layout pass has run
        // during onCreate and getHeight would return 0.
        Message msg = mUiHandler.obtainMessage();
        msg.what = MSG_RESIZE;
        mUiHandler.sendMessageDelayed(msg,10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the scan service, clears the scan progress state and unregisters the receiver
        // registered in onCreate. ThemeColor.iColorTheme is then set to 4.
        unbindMusicScanService();
        MusicScanProgress.clear();
        unregisterReceiver(mThemeReceiver);
        ThemeColor.iColorTheme = 4;
    }

    /**
     * Connection used when the scan service is bound on first start. Once connected, it shows scan
     * progress, registers mHandler for the service's UI messages and starts a scan with an empty
     * path list. Any exception is only printed.
     */
    private ServiceConnection mScanServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName classname) {
            BeanLog.v(TAG, "onServiceDisconnected() ComponentName="+classname );

            // Cleared so that later code finds no live service reference.
            mMusicScanService = null;
        }

        public void onServiceConnected(ComponentName classname, IBinder obj) {
            BeanLog.v(TAG, "onServiceConnected() ComponentName="+classname );
            mMusicScanService = IMusicScanService.Stub.asInterface(obj);

            try {
                // Progress is set up before setUiHandler and startScan, so the finish message
                // handled by mHandler has a progress display to dismiss.
                MusicScanProgress.initScanProgress(mContext, mMusicScanService);
                MusicScanProgress.showScanProgress(mContext);
                MusicScanService.setUiHandler(mHandler);

                if(mMusicScanService != null){
                    mMusicScanService.setScanPathList(new ArrayList<String>());
                    mMusicScanService.startScan();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private IMusicScanService mMusicScanService;

    /**
     * Only a new version leads to any action: the dialog is built on the main looper, where UI
     * must be created. noNewVersion and onError are empty.
     */
    ICheckVersionListener mCheckVersionListener = new ICheckVersionListener() {
        @Override
        public void hasNewVersion(final CheckResult result, boolean autoPopup, String requestVersion) {
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(result);
                }
            });
        }

        @Override
        public void noNewVersion(CheckResult result) {

        }

        @Override
        public void onError(UpdateException e) {
        }
    };

    /**
     * Serves the two fragments created in onCreate by position: 0 gives cosmosFragment and 1 gives
     * findFragment. Any other position would give null, but getCount limits the pager to 0 and 1.
     */
    final class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {

            Fragment fragment = null;

            switch (i) {
                case 0:
                    fragment = cosmosFragment;
                    break;
                case 1:
                    fragment = findFragment;
                    break;

            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitle.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitle[position % tabTitle.length];
        }

        /**
         * POSITION_NONE marks every item as changed, so notifyDataSetChanged in
         * onConfigurationChanged makes the pager re-evaluate both pages instead of keeping them as
         * they were.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Handles BROADCAST_THEME_SWITCH. With focusupdate true on the local page it only sets
     * mFocusUpdate; on the online page it recolours at once. A switch on the local page without
     * focusupdate does nothing here.
     */
    private final class ThemeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_THEME_SWITCH")) {
                boolean bfocusupdate = intent.getBooleanExtra("focusupdate", false);
                if(bfocusupdate && mCurrentTabIndex==0){
                    mFocusUpdate = true;
                }
                else if(mCurrentTabIndex == 1){
                    switchThemeBackground();
                }
            }
        }

    }

    private BroadcastReceiver mThemeReceiver;

    /**
     * Created on the main thread and passed to MusicScanService.setUiHandler in
     * onServiceConnected, so scan messages are handled on the UI thread. Only what 4 is acted on.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    // scan finished: let the user pick folders, or report that nothing was found
                    MusicScanProgress.dismissScanProgress();
                    // Both found-music sizes must be non-zero. When the scan was skipped, the
                    // break still ends the case, so neither folder selection nor the not-found
                    // toast appears.
                    if (MusicScanFoundFolder.getFoundMusicHashmapSize() != 0
                            && MusicScanFoundFolder.getFoundMusicFolderSize() != 0) {
                        if (!MusicScanProgress.isSkipScan()) {
                            startActivityForResult(new Intent(MusicMainActivity.this, SelectMusicFolderActivity.class), GET_SELECT_FOLDER_REQUEST_CODE);
                        }
                        break;
                    }
                    BeanLog.d(TAG, "not Found Music");
                    String notFound = getResources().getString(R.string.not_found_song);
                    ToastUtil.showMessage(getApplicationContext(), notFound);
                    // Records 0, so later header clicks pass found_song_cnt 0 instead of -1.
                    mFoundSongCnt = 0;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds 1 while the network was last seen connected and 0 after it was seen disconnected.
     * onPageScrollStateChanged uses the change from 0 back to connected to refresh findFragment
     * once.
     */
    private int mNetStatus = 1;

    /**
     * Returns a bitmap of the given size filled with a linear gradient from brighterColor at the
     * top-left corner to halfColor at the centre. With CLAMP, everything past the centre stays
     * halfColor; for width 200 and height 100, the gradient runs from (0,0) to (100,50).
     */
    public BitmapDrawable CreateGradientBackground(int width, int height, int brighterColor, int halfColor)
    {
        Bitmap bg = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new LinearGradient(0, 0, width / 2, height / 2, brighterColor, halfColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width,height, paint);
        BitmapDrawable bg1 = new BitmapDrawable(bg);
        return bg1;
    }

    /**
     * Index 0 gives tab 1 the selected colour; any other index gives it to tab 2. The other tab
     * always gets the unselected colour.
     */
    private void colorTab(int index) {

        BeanLog.v(TAG, "main select " + index);

        if (index == 0) {
            mTab1.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
            mTab2.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
        } else {
            BeanLog.v(TAG, "main select run1");
            mTab2.setTextColor(getResources().getColor(R.color.tab_text_color_selected));
            mTab1.setTextColor(getResources().getColor(R.color.tab_text_color_unselected));
        }
    }

    /**
     * Looks up the views and wires the listeners. It must run after setContentView and after both
     * fragments exist, because the adapter built here returns them.
     */
    private void initView() {

        mGridentView = (NubiaColorView)findViewById(R.id.graident_view);
        mGridentView.mStep = 255;

        mLayout = (RelativeLayout) findViewById(R.id.main_title);

        mPlaylistInfo = (MusicInfoLayout) findViewById(R.id.playlist_info_layout);
        mMusicInfo = (MusicInfoLayout) findViewById(R.id.music_info_layout);
        // The info layout is drawn on a hardware layer; its alpha is changed on every scroll frame
        // in updateShade.
        mMusicInfo.buildLayer();
        mMusicInfo.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());

        // The counters show 0 until ThreadHandler delivers the queried counts.
        mMusicCount = (TextView)findViewById(R.id.music_count);
        mMusicCount.setText("0");

        mPlaylistCount = (TextView)findViewById(R.id.playlist_count);
        mPlaylistCount.setText("0");

        mIme = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        viewPager = (ViewPager) findViewById(R.id.temp_view_pager);
        mPlayBar = (MiniMusicPlayBar) findViewById(R.id.music_player_layout);

        viewPager.setOnPageChangeListener(changeListener);

        mAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);

        mViewList = new ArrayList<View>();

        mTab1 = (TextView) findViewById(R.id.tab_1);
        mTab2 = (TextView) findViewById(R.id.tab_2);

        // Tab 1 starts with the selected colour, matching the mCurrentTabIndex of 0 set in
        // onCreate.
        colorTab(0);

        mBtnSearch = (ImageView) findViewById(R.id.btn_search);
        mBtnSetting = (ImageView) findViewById(R.id.btn_setting);

        mPlaylistInfo.setOnClickListener(clickListener);
        mMusicInfo.setOnClickListener(clickListener);
        mBtnSearch.setOnClickListener(clickListener);
        mBtnSetting.setOnClickListener(clickListener);

        mViewList.add(mTab2);

        mTab1.setOnClickListener(clickListener);
        mTab2.setOnClickListener(clickListener);

    }

    /**
     * The event id and the event key are both the simple class name, MusicMainActivity.
     */
    private String getUmengEventId() {
        return MusicMainActivity.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return MusicMainActivity.class.getSimpleName();
    }

    /**
     * Sends one statistics event whose map holds the single pair eventKey to eventValue. Nothing
     * is sent while StatisticsEvent.UMENG_OPEN is false.
     */
    private void doUmengEvent(String eventId, String eventKey, String eventValue) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(eventKey, eventValue);
            StatisticsEvent.onEvent(mContext, eventId, map);
        }
    }

    private ThreadHandler mThreadHandler = null;

    /**
     * Runs the delayed start-up work from onCreate on the UI thread. what 0 sends the theme
     * broadcast; MSG_RESIZE stores the play bar height and logs the info layout size.
     */
    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Intent intent = new Intent("BROADCAST_THEME_SWITCH");
                mContext.sendBroadcast(intent);
                break;
            case MSG_RESIZE:
                iPlayBarHeight = mPlayBar.getHeight();
                int[] edt_path = {0,0};
                viewPager.getLocationOnScreen(edt_path);

                ViewGroup.LayoutParams mMusicInfoParams = mMusicInfo.getLayoutParams();
                BeanLog.v(TAG, "mUiHandler mMusicInfoParams.width="+mMusicInfoParams.width);
                BeanLog.v(TAG, "mUiHandler mMusicInfoParams.height="+mMusicInfoParams.height);

                break;
            default:
                break;
            }
        }
    };

    /**
     * One listener serves the tabs, the search and settings buttons, and both info layouts, and it
     * picks the action by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tab_1:
                    // When the page differs from the current one, the pager calls onPageSelected,
                    // which updates mCurrentTabIndex, the tab colours and the page state.
                    viewPager.setCurrentItem(0, true);
                    break;
                case R.id.tab_2:
                    viewPager.setCurrentItem(1, true);
                    break;
                case R.id.btn_search:

                    doUmengEvent("search", "search", MusicMainActivity.class.getSimpleName());
                    Intent intent = new Intent();
                    intent.setClass(mContext, SearchActivity.class);
                    startActivity(intent);

                    break;

                case R.id.btn_setting:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "setting");
                    intent = new Intent();
                    intent.setClass(mContext, MoreActivity.class);
                    startActivity(intent);
                    break;
                case R.id.music_info_layout:
                    // Header clicks open MyCategoryActivity only from the local page. Its static
                    // mCurrentTabIndex is set before launch: 1 for the songs entry, 0 for the
                    // playlists entry.
                    if (mCurrentTabIndex == 0) {
                        Intent intent3 = new Intent();
                        MyCategoryActivity.mCurrentTabIndex = 1;

                        BeanLog.d(TAG,"mMusicInfo setOnClickListener");

                        intent3.setClass(mContext, MyCategoryActivity.class);
                        // Passes the current mFoundSongCnt, which is -1 if no count has arrived
                        // yet.
                        intent3.putExtra("found_song_cnt", mFoundSongCnt);
                        startActivityForResult(intent3, BACK_FROM_MYCATEGORY_REQUEST_CODE);
                    }
                    break;
                case R.id.playlist_info_layout:
                    if (mCurrentTabIndex == 0) {
                        Intent intent3 = new Intent();
                        MyCategoryActivity.mCurrentTabIndex = 0;

                        BeanLog.v(TAG,"mPlaylistInfo setOnClickListener");

                        intent3.setClass(mContext, MyCategoryActivity.class);
                        startActivityForResult(intent3, BACK_FROM_MYCATEGORY_REQUEST_CODE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns to the local page with a smooth scroll and hides the soft keyboard. The null checks
     * let it run before initView has set the pager or the input manager.
     */
    public void toLocaltab() {
        mCurrentTabIndex = 0;
        colorTab(0);
        if (viewPager != null) {
            viewPager.setCurrentItem(mCurrentTabIndex, true);
        }
        if (mIme != null) {
            mIme.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
        }
    }

    /**
     * Jumps to the online page without animation. Before the jump it sets the end state of the
     * cross-fade directly: full shade and effect type 1 on the gradient view, local content hidden
     * and online content shown.
     */
    private void toFindtab() {
        mCurrentTabIndex = 1;
        colorTab(mCurrentTabIndex);

        mGridentView.mShadeAlpha = 255;
        BeanLog.d(TAG, "onPageScrolled() mGridentView.mShadeAlpha=" + mGridentView.mShadeAlpha);
        mGridentView.setEffectType(1);
        mGridentView.invalidate();

        if (cosmosFragment.getView() != null){
            cosmosFragment.getView().findViewById(R.id.cosmos_frameLayout).setAlpha(0);
        }

        if (findFragment.getView() != null){
            findFragment.getView().findViewById(R.id.find_frameLayout).setAlpha(255);
        }

        if (viewPager != null) {
            viewPager.setCurrentItem(mCurrentTabIndex, false);
        }
        if (mIme != null) {
            mIme.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BeanLog.v("MusicMainActivity","onActivityResult,resultCode:"+resultCode);
        // Request code 100 with RESULT_OK, and a RESULT_OK return from MyCategoryActivity, both
        // switch to the online page.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            toFindtab();
        } else if (GET_SELECT_FOLDER_REQUEST_CODE == requestCode) {
            switch (resultCode) {
                case RESULT_OK:
                	if(data != null){
                		// The folder screen reports how many songs it added. For 12, the toast
                		// reads already_add, then 12, then add_song_count, and the song counter
                		// shows 12. A null intent leaves everything unchanged.
                		mFoundSongCnt = data.getIntExtra("add_song_count", 0);
                  		String ty = getResources().getString(R.string.already_add);
                  		String tt = getResources().getString(R.string.add_song_count);
                  		ToastUtil.showMessage(getApplicationContext(), ty + String.valueOf(mFoundSongCnt) + tt );
                  		BeanLog.d("MusicMainActivity","onActivityResult,mFoundSongCnt:"+mFoundSongCnt);
                  		mMusicCount.setText(String.valueOf(mFoundSongCnt));
          			}
                    break;
                default:
                    break;
            }
        } else if (BACK_FROM_MYCATEGORY_REQUEST_CODE == requestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    toFindtab();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Rect frame = new Rect();
        // Only logs the visible frame width; no state changes.
        mLayout.getWindowVisibleDisplayFrame(frame);
        int displayWidth = frame.width();
        BeanLog.v(TAG, "displayWidth:" + displayWidth);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Because getItemPosition returns POSITION_NONE, this makes the pager refresh both pages.
        // The current tab is then selected again with a smooth scroll.
        mAdapter.notifyDataSetChanged();
        int Px = mLayout.getMeasuredWidth();

        viewPager.setCurrentItem(mCurrentTabIndex, true);

        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
        BeanLog.v(TAG, "screen width,height:" +mScreenWidth + "," + mScreenHeight + "," +mLayout.getMeasuredWidth() + ","  +mLayout.getWidth());

        if(Px==mScreenWidth || Px==mScreenHeight){
            Px = mScreenWidth;
        }

        BeanLog.v(TAG, "Configuration:"+Px);
    }

    /**
     * Drives the page switch. Selection updates state and side tasks, scrolling cross-fades the
     * pages, and state changes snap the fade and check the network.
     */
    private ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            BeanLog.v(TAG, "music main1 onpageselected");
            mHasSelectedPage = true;

            mCurrentTabIndex = pos;
            mIme.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);

            colorTab(mCurrentTabIndex);

            // Online page: pause the local animation, block clicks on both info layouts and hide
            // the song info, apply a pending focus theme update, and start the focus timer.
            if(pos == 1){
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "tab_find");
                mGridentView.bDetectThemeColor = true;
                BeanLog.d(TAG, "onPageSelected() mGridentView.bDetectThemeColor=" + mGridentView.bDetectThemeColor);

                if(cosmosFragment!=null)
                    cosmosFragment.pauseCosmosAnimation();

                if(mMusicInfo!=null && mPlaylistInfo!=null){
                    mMusicInfo.setSkipClick(true);
                    mPlaylistInfo.setSkipClick(true);
                    mMusicInfo.setVisibility(View.INVISIBLE);
                }

                if(mFocusUpdate && findFragment != null){
                    mFocusUpdate = false;
                    findFragment.onThemeChanged();
                }

                if(findFragment != null){
                    findFragment.startAutoSwitchFocusTimer();
                }
            }
            else{
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "tab_cosmos");
                mGridentView.bDetectThemeColor = false;
                BeanLog.d(TAG, "onPageSelected() mGridentView.bDetectThemeColor=" + mGridentView.bDetectThemeColor);

                // Local page: the animation restarts 500 ms later through a Handler on this
                // thread's looper. Meanwhile the info layouts become clickable and visible again
                // and the focus timer stops.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(cosmosFragment!=null)
                            cosmosFragment.startCosmosAnimation();
                    }
                },500);

                if(mMusicInfo!=null && mPlaylistInfo!=null){
                    mMusicInfo.setSkipClick(false);
                    mPlaylistInfo.setSkipClick(false);
                    mMusicInfo.setVisibility(View.VISIBLE);
                }

                if(findFragment != null){
                    findFragment.stopAutoSwitchFocusTimer();
                }

            }
        }

        @Override
        public void onPageScrolled(int arg0, float positionOffset, int positionOffsetPixels) {

            BeanLog.v(TAG, "music main1 onPageScrolled");

            if(mViewPaperIdle){
                BeanLog.v(TAG, "music main1 mViewPaperIdle true");
                return;
            }

            // positionOffset runs from 0 to 1 across a scroll from page arg0 to the next page. The
            // local animation pauses once the offset passes 0.1 and runs again below it.
            if(cosmosFragment!=null){
                if(positionOffset>0.1f){
                    cosmosFragment.pauseCosmosAnimation();
                }
                else{
                    cosmosFragment.startCosmosAnimation();
                }
            }

            int mShadeAlpha = 0;

            // At offset 0 nothing is faded. For offset 0.4, the shade is (int)(0.4*255) = 102, the
            // local content and the info layout get alpha 0.6, and the online content gets 0.4.
            if (positionOffset != 0) {
                mShadeAlpha = (int) (positionOffset * 255);
                // The info layout is made visible during a scroll because onPageSelected hides it
                // on the online page; its alpha now fades it instead.
                mMusicInfo.setVisibility(View.VISIBLE);
                updateShade(mShadeAlpha,positionOffset);
            }
        }

        // cross-fade the cosmos and find pages according to the scroll offset
        private void updateShade(int shadeAlpha,float offsetPercent){
            // shadeAlpha is on a 0 to 255 scale, while the view alphas are fractions from 0 to 1.
            // The local content and the info layout fade out exactly as the online content fades
            // in.
            mGridentView.mShadeAlpha = shadeAlpha;
            BeanLog.d(TAG, "onPageScrolled() positionOffset=" + offsetPercent);
            BeanLog.d(TAG, "onPageScrolled() mGridentView.mShadeAlpha=" + mGridentView.mShadeAlpha);
            mGridentView.setEffectType(1);
            mGridentView.invalidate();

            if (cosmosFragment.getView() != null){
                cosmosFragment.getView().findViewById(R.id.cosmos_frameLayout).setAlpha(1-offsetPercent);
            }

            if (findFragment != null && findFragment.getView() != null){
                findFragment.getView().findViewById(R.id.find_frameLayout).setAlpha(offsetPercent);
            }

            if (mMusicInfo != null){
                mMusicInfo.setAlpha(1-offsetPercent);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            BeanLog.v(TAG, "music main1 onPageScrollStateChanged "+ state);
            BeanLog.v(TAG, "scrollstate " + state);
            // State 0 is idle: snap to the end state of the current page, using updateShade(0,0)
            // for the local page and updateShade(255,1) for the online page, and restart the focus
            // timer on the online page.
            if (state == 0) {
                mViewPaperIdle = true;

                if(mCurrentTabIndex == 0){
                    updateShade(0, 0);
                }
                else{
                    updateShade(255, 1);

                    if(findFragment != null){
                        findFragment.startAutoSwitchFocusTimer();
                    }

                }
            }
            else if (state == 1) {
                if(findFragment != null){
                    findFragment.stopAutoSwitchFocusTimer();
                }
                mViewPaperIdle = false;
            } else {
                mViewPaperIdle = false;
            }

            // Runs on every scroll state change. When the network is back after being seen down,
            // findFragment is updated once and mNetStatus returns to 1.
            if (NetworkHelper.isNetworkConnected(mContext)) {
                if (mNetStatus == 0 && findFragment != null) {
                    findFragment.updateFragment();
                    mNetStatus = 1;
                }
            } else {
                mNetStatus = 0;
            }

        }
    };

    /**
     * Only downloadError and downloadStart act; the other callbacks are empty.
     */
    private DownloadApkListener mDownloadApkListener = new DownloadApkListener() {
        @Override
        public void downloadRepeat() {
        }

        @Override
        public void downloadPause() {
        }

        @Override
        public void downloadError(final UpdateException e) {
            BeanLog.d(TAG, "MusicMainActivity  update downloadError" + e.getException());
            // Only error code 10000 shows a toast, posted to the main looper. Other codes are only
            // logged.
            if (e.getException() == 10000) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.update_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void downloadComplete() {
        }

        @Override
        public void downloadStart() {
            if (mUpdateClick) {
                mUpdateClick = false;
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.updating, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void downloadProgress(int currentProgress) {
        }
    };

    private void showUpdateDialog(final CheckResult result) {
        NubiaAlertDialog dialog = CommonControlUtil.BeanMusicAlertDialog(this);
        // The message is update_version_message, a colon and the new version, followed by the
        // history on a new line.
        dialog.setMyMessage(getString(R.string.update_version_message)+":"+result.getVersion()+"\n"+result.getHistory());
        dialog.setMyPositiveButton(R.string.update_version_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doUmengEvent("upgrade", "upgrade", MusicMainActivity.this.getClass().getSimpleName());
                Context context = mContext.getApplicationContext();
                // The download starts only with a connection. mUpdateClick is set first so that
                // downloadStart shows the updating toast; without a connection, a toast reports it
                // instead. The dialog closes either way.
                if (NetworkHelper.isNetworkConnected(context)) {
                    mUpdateClick = true;
                    UpdateManager.getInstance().startApkDownload(getApplicationContext(), result, mDownloadApkListener);
                } else {
                    Toast.makeText(mContext, R.string.update_without_net, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.setMyNegativeButton(R.string.update_version_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Ignoring the update releases the update manager's download state and closes the
                // dialog.
                UpdateManager.getInstance().releaseDownload(getApplicationContext());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes mCheckVersionListener on every stop. The version check is started only in
        // onCreate, so after a stop and restart no new check runs until the activity is created
        // again.
        UpdateManager.getInstance().removeCheckVersionListener(mCheckVersionListener);
    }

    /**
     * Handler created on the main thread in onCreate. It reaches the activity through a
     * WeakReference and drops a message once get returns null.
     */
    private final class ThreadHandler extends Handler {
        private WeakReference<MusicMainActivity> activityRef;

        public ThreadHandler(MusicMainActivity activity) {
            activityRef = new WeakReference<MusicMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message Msg) {
            MusicMainActivity musicMainActivity = activityRef.get();
            if (musicMainActivity != null) {
                switch (Msg.what) {
                    // QUERY starts the background count. REFRESH shows both counts and also stores
                    // the song count in mFoundSongCnt, which the songs header click passes on.
                    case QUERY_PLAYLIST_SONG_COUNT:
                        BeanLog.d(TAG, "handleMessage,QUERY_PLAYLIST_SONG_COUNT");
                        musicMainActivity.queryPlaylistSongCount();
                        break;
                    case REFRESH_PLAYLIST_SONG_COUNT:
                        BeanLog.d(TAG, "handleMessage,REFRESH_PLAYLIST_SONG_COUNT");
                        musicMainActivity.refreshPlaylistSongCount(Msg.arg1, Msg.arg2);
                        mFoundSongCnt = Msg.arg1;
                        break;
                }
                super.handleMessage(Msg);
            }
        }
    }

}
