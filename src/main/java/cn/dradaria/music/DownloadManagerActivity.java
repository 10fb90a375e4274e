/*
 * Hosts a two-page screen that switches between the unfinished download list and the download
 * history, keeping tab text styles, an indicator line and a ViewPager in step. Tab clicks and page
 * swipes both go through showCurrentTab, which repaints tab text, resizes the indicator line and
 * moves the pager, while mCurrentTabIndex and mLastTabIndex hold the selection shared by these
 * paths. The action-bar clear button acts on whichever tab is current: it asks for confirmation
 * and then deletes unfinished downloads on a background HandlerThread, or asks the history
 * fragment to clear itself. Tab changes can also send statistics events.
 */
package cn.dradaria.music;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManagerActivity extends BaseFragmentActivity {
    private static final String TAG = "DownloadManagerActivity";
    private ImageView mClearBtn;
    private ViewPager mViewPager;
    private TextView mDonaloadingTab;
    private TextView mDowanloadHistoryTab;
    private RelativeLayout mDownloadingLayout;
    private RelativeLayout mDownloadHistoryLayout;
    private RelativeLayout leftLineImage;
    public static final int DOWNLOADINGINDEX = 0;
    public static final int DOWNLOADHISTORYINDEX = 1;
    private FragmentPagerAdapter mAdapter;

    private ArrayList<View> mTabViewList;
    /**
     * Starts equal to the history index; showCurrentTab uses it to reset the previous tab's text
     * colour, so it must hold a valid index into mTabViewList (0 or 1).
     */
    private int mLastTabIndex = 1;
    private int mCurrentTabIndex = DOWNLOADHISTORYINDEX;
    private ImageView tabIndicator;
    private ViewGroup.LayoutParams mParams;
    private ActionBar mActionbar;
    public MiniMusicPlayBar mPlayBar;
    private NubiaColorView mGridentView;
    private NubiaAlertDialog mClearDialog;
    private RelativeLayout mLeftLayout;
    private RelativeLayout mRightLayout;
    private DownloadingFragment mDownloadingFragment;
    private DownloadHistoryFragment mDownloadHistoryFragment;
    /**
     * Bound to mHandlerThread's looper; it is null until onCreate finishes, and
     * deleteAllDownloadSongs does nothing while it is null.
     */
    private Handler mAsyncHandler;
    private HandlerThread mHandlerThread;
    /**
     * Display width captured once in initView for onPageScrolled; getImageParams reads the width
     * afresh instead.
     */
    private int windowWidth = 0;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.download_manager_activity);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initActionbar();
        initView();
        // The worker thread exists so that the database reads and deletes posted by the clear
        // dialog run off the main thread.
        mHandlerThread = new HandlerThread("downloadmanager thread");
        mHandlerThread.start();
        mAsyncHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != tabIndicator) {
            ThemeColor.drawTabIndicator(this, tabIndicator);
        }
        // Re-applies the indicator width and the tab text styles for the current tab each time
        // window focus changes.
        setTabIndicator(mCurrentTabIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null) {
            // Quitting the looper drops any delete task still queued; a task already running
            // carries on to its end.
            mHandlerThread.quit();
        }
        // The clear dialog is created lazily and reused, so it may still be showing when the
        // activity is destroyed.
        if (null != mClearDialog)
            mClearDialog.dismiss();
    }

    private void initView() {
        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        mAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
        mDownloadingLayout = (RelativeLayout) findViewById(R.id.tab_downloading_layout);
        mDownloadHistoryLayout = (RelativeLayout) findViewById(R.id.tab_downloadhistory_layout);
        mLeftLayout = (RelativeLayout) findViewById(R.id.left_space);
        mRightLayout = (RelativeLayout) findViewById(R.id.right_space);
        mDonaloadingTab = (TextView) findViewById(R.id.tab_downloading);
        mDowanloadHistoryTab = (TextView) findViewById(R.id.tab_downloadhistory);
        tabIndicator = (ImageView) findViewById(R.id.tab);
        leftLineImage = (RelativeLayout) findViewById(R.id.left_line);

        mViewPager = (ViewPager) findViewById(R.id.download_view_pager);
        // A limit of 3 is more than the two pages, so both fragments stay alive once created and
        // the fields pointing at them stay valid.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mAdapter);
        mTabViewList = new ArrayList<View>();
        mTabViewList.add(mDonaloadingTab);
        mTabViewList.add(mDowanloadHistoryTab);
        // The adapter was attached while mTabViewList was still null, so getCount returned 0; this
        // notify makes the pager pick up the two tabs.
        mAdapter.notifyDataSetChanged();

        // Each spacer layout is wired to the same index as one tab: the left one with downloading,
        // the right one with history.
        mLeftLayout.setOnClickListener(new TabClickListener(DOWNLOADINGINDEX));
        mDownloadingLayout
                .setOnClickListener(new TabClickListener(DOWNLOADINGINDEX));
        mDownloadHistoryLayout
                .setOnClickListener(new TabClickListener(DOWNLOADHISTORYINDEX));
        mRightLayout
                .setOnClickListener(new TabClickListener(DOWNLOADHISTORYINDEX));
        mViewPager.setOnPageChangeListener(mPagerChangeListener);
        mPlayBar = (MiniMusicPlayBar) findViewById(R.id.music_player_layout);
        mGridentView = (NubiaColorView) findViewById(R.id.graident_view);
        // Sending with zero delay defers the gradient setup to a later pass of the main looper,
        // after onCreate has returned.
        Message msg = mThemeHandler.obtainMessage();
        msg.what = 0;
        mThemeHandler.sendMessageDelayed(msg, 0);
        if (null != tabIndicator) {
            ThemeColor.drawTabIndicator(this.getApplicationContext(),
                    tabIndicator);
        }
        // History is opened only when the launching intent carries frommycategory set to true; any
        // other intent, including one without the extra, opens the downloading page.
        if (getIntent().hasExtra("frommycategory")
                && getIntent().getBooleanExtra("frommycategory", false)) {
            mCurrentTabIndex = DOWNLOADHISTORYINDEX;
            BeanLog.v(TAG, "from notice true");
        } else {
            mCurrentTabIndex = DOWNLOADINGINDEX;
        }
        // Moving the pager can fire onPageSelected, which then runs the same tab refresh as a
        // click.
        mViewPager.setCurrentItem(mCurrentTabIndex, true);
    }

    /**
     * Created with the no-argument constructor during construction on the main thread, so messages
     * are handled there; only what == 0 is acted on, setting the gradient view's step, theme
     * colour index and effect type before a redraw.
     */
    private final Handler mThemeHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mGridentView.mStep = 255;
                    mGridentView.setColorIndex(ThemeColor.iColorTheme);
                    mGridentView.setEffectType(1);
                    mGridentView.invalidate();
                    break;
            }
        }
    };

    private void initActionbar() {
        mActionbar = getActionBar();
        mActionbar.setTitle(getResources().getString(R.string.download_manager));
        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setDisplayUseLogoEnabled(false);
        mActionbar.setIcon(R.drawable.ic_null_icon);
        mActionbar.setBackgroundDrawable(null);
        mActionbar.setCustomView(R.layout.playmanager_clear_menu);
        // The clear button lives in the action bar's custom view, so it is looked up through
        // getCustomView rather than the content layout.
        mClearBtn = (ImageView) mActionbar.getCustomView().findViewById(
                R.id.playmanager_clear_menu);
        mClearBtn.setOnClickListener(mClearClick);
    }

    private View.OnClickListener mClearClick = new View.OnClickListener() {

        @Override
        public final void onClick(View arg0) {
            // The effect depends on the page shown at click time: downloading asks for
            // confirmation first, history clears straight away through its fragment.
            switch (mCurrentTabIndex) {
                case DOWNLOADINGINDEX:
                    // Built only once; its confirm action reads no click-time state, so showing
                    // the same dialog on later clicks behaves the same.
                    if (mClearDialog == null) {
                        mClearDialog = MusicUtils.createClearRemindDialog(
                                DownloadManagerActivity.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        doUmengEvent(getUmengEventId(),
                                                getUmengEventKey(),
                                                "clear_downloading_list");
                                        // Deletion is only queued on the worker thread; the dialog
                                        // closes without waiting for it.
                                        deleteAllDownloadSongs();
                                        dialog.dismiss();
                                    }
                                },
                                getResources().getString(
                                        R.string.clear_downloadlist));
                    }
                    mClearDialog.show();
                    break;
                case DOWNLOADHISTORYINDEX:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(),
                            "clear_downloaded_history");
                    // If the history page has not been instantiated yet nothing is cleared, though
                    // the statistics event has already been sent.
                    if (mDownloadHistoryFragment != null) {
                        mDownloadHistoryFragment.clearHistory();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Selects every download row whose status is neither '200' nor '201', oldest added first; it
     * queries the database, so it is called from the worker thread.
     */
    private Cursor getDonloadListCursor() {
        StringBuilder where = new StringBuilder();
        where.append("status NOT IN ( ");
        where.append("'200',");
        where.append("'201'");
        where.append(" )");
        MusicDBHelper downloadDB = MusicDBHelper.getInstance(
                DownloadManagerActivity.this, "nubiaMp3DB.db", 2);
        return downloadDB.query(
                MusicDBConfig.DownloadItemColumns.getContentUri(), null,
                where.toString(), null, "added_time ASC");
    }

    private void deleteAllDownloadSongs() {
        if (mAsyncHandler != null) {
            // The body runs on mHandlerThread, keeping cursor reading and deletion off the UI
            // thread.
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    BeanLog.v(TAG,
                            "delete download thread "
                                    + Thread.currentThread().getName());
                    MusicDownloadManager downloadManager = MusicDownloadManager
                            .getInstance(getApplicationContext());
                    Cursor cursor = getDonloadListCursor();
                    // A null or empty cursor skips deletion; a non-null cursor is still closed
                    // below.
                    if (null != cursor && cursor.getCount() > 0) {
                        int count = cursor.getCount();
                        long[] songIds = new long[count];
                        String[] bitratesDb = new String[count];
                        cursor.moveToFirst();
                        int index = 0;
                        do {
                            // song_id is read as an int and widened to long; ids and bitrates are
                            // kept in parallel arrays at the same index.
                            long songID = cursor
                                    .getInt(cursor.getColumnIndex("song_id"));
                            String bitrateDb = cursor
                                    .getString(cursor.getColumnIndex("bitrate"));
                            songIds[index] = songID;
                            bitratesDb[index] = bitrateDb;
                            index++;
                        } while (cursor.moveToNext());
                        // The listener for each song is removed first, then all collected songs
                        // are deleted in one call together with their bitrates.
                        for (int i = 0; i < count; i++) {
                            downloadManager.deleteDownloadListener(songIds[i]);
                        }
                        downloadManager.deleteDownload(songIds, bitratesDb);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            });
        }
    }

    /**
     * Sizes the indicator line for the given tab and gives that tab the highlighted text style,
     * while the other tab gets the plain style.
     */
    private void setTabIndicator(int index) {
        mParams = getImageParams(leftLineImage, index);
        leftLineImage.setLayoutParams(mParams);

        for (int i = 0; i < mTabViewList.size(); i++) {
            if (i == index) {
                ((TextView) (mTabViewList.get(i))).setTextAppearance(this,
                        R.style.ArkLightWhiteBigTextStyle);
            } else {
                ((TextView) (mTabViewList.get(i))).setTextAppearance(this,
                        R.style.ArkWhiteBigTextStyle);
            }
        }
    }

    /**
     * Derives the indicator width from the current display width and the tab index, modifying the
     * view's layout params in place and returning them.
     */
    private ViewGroup.LayoutParams getImageParams(RelativeLayout image,
            int index) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        BeanLog.v(TAG, "width:" + width + "+++index+" + index);
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        // For a display width of 1080 the product is about 352 px at index 0 and 727 px at index
        // 1; half of the ark_75_px dimension is then subtracted from it.
        lp.width = (int) ((width * (375 * index / 1080.f + 0.32592592f)) - getResources()
                .getDimensionPixelSize(R.dimen.ark_75_px) * 0.5);
        return lp;
    }

    /**
     * Only the history fragment has an action mode to leave; this does nothing before that page
     * exists.
     */
    public void exitActionMode() {
        if (mDownloadHistoryFragment != null) {
            mDownloadHistoryFragment.exitActionMode();
        }
    }

    private final class TabClickListener implements View.OnClickListener {
        private int tabIndex = 0;

        public TabClickListener(int index) {
            tabIndex = index;
        }

        @Override
        public final void onClick(View arg0) {
            // Statistics and the action-mode exit happen only on a real tab change; clicking the
            // current tab still refreshes its display.
            if (mCurrentTabIndex != tabIndex) {
                doUmeng(tabIndex);
                exitActionMode();
            }
            mCurrentTabIndex = tabIndex;
            showCurrentTab(mCurrentTabIndex);
            // Stored after showCurrentTab so that the next call resets this tab's colour.
            mLastTabIndex = tabIndex;
        }
    }

    private ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageSelected(int arg0) {
            // Swiping to another page exits action mode like a click does, but sends no statistics
            // event.
            if (mCurrentTabIndex != arg0) {
                exitActionMode();
            }
            mCurrentTabIndex = arg0;
            showCurrentTab(mCurrentTabIndex);
            mLastTabIndex = mCurrentTabIndex;
        }

        @Override
        public final void onPageScrolled(int arg0, float arg1, int arg2) {
            // The tabs span ark_750_px centred in the window, each c wide; with a window of 1080,
            // a span of 750 and two pages, c = 375 and offset = 165, so at position 0 with
            // fraction 0 the centre is 352.5, matching getImageParams for index 0, and halfway to
            // page 1 it is 540.
            int tabWidth = getResources().getDimensionPixelOffset(
                    R.dimen.ark_750_px);
            int c = tabWidth / mAdapter.getCount();
            int offset = (windowWidth - tabWidth) / 2;
            float pos = offset + c * (arg0 + arg1 + 0.5f);
            int lineWidth = getResources().getDimensionPixelSize(
                    R.dimen.ark_75_px);
            ViewGroup.LayoutParams lp = leftLineImage.getLayoutParams();
            // The width ends half a line width before the computed centre, the same rule
            // getImageParams applies.
            lp.width = (int) (pos - lineWidth * 0.5);
            leftLineImage.setLayoutParams(lp);
        }

        @Override
        public final void onPageScrollStateChanged(int arg0) {
        }
    };

    private final class DownloadPagerAdapter extends FragmentPagerAdapter {
        public DownloadPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(int index) {
            BeanLog.d(TAG, "MyFragmentPagerAdapter getItem() index: " + index);
            // An index other than the two tab constants returns null; getCount keeps indexes to 0
            // and 1.
            ListFragment fragment = null;
            switch (index) {
                case DOWNLOADINGINDEX:
                    // Kept in fields so the clear button and exitActionMode can reach them. They
                    // stay null until the pager creates or restores that page.
                    mDownloadingFragment = new DownloadingFragment();
                    fragment = mDownloadingFragment;
                    break;
                case DOWNLOADHISTORYINDEX:
                    mDownloadHistoryFragment = new DownloadHistoryFragment();
                    fragment = mDownloadHistoryFragment;
                    break;

                default:
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment the FragmentManager already holds, for example
            // after recreation, without calling getItem, so the fields are refreshed here as well.
            Object item = super.instantiateItem(container, position);
            if (item instanceof DownloadingFragment) {
                mDownloadingFragment = (DownloadingFragment) item;
            } else if (item instanceof DownloadHistoryFragment) {
                mDownloadHistoryFragment = (DownloadHistoryFragment) item;
            }
            return item;
        }

        @Override
        public final int getCount() {
            // The page count follows mTabViewList, so it is 0 until initView fills the list.
            if (null != mTabViewList) {
                return mTabViewList.size();
            }
            return 0;
        }
    }

    /**
     * Repaints the previous tab white and the new tab with the selected colour; when index equals
     * mLastTabIndex, the second call simply overwrites the reset.
     */
    private void showCurrentTab(int index) {
        ((TextView) mTabViewList.get(mLastTabIndex))
                .setTextColor(getResources().getColor(
                        R.color.ark_color_white_text));
        ((TextView) mTabViewList.get(index)).setTextColor(getResources()
                .getColor(R.color.ark_color_red_light_selector));
        setTabIndicator(index);
        // Moves the pager to mCurrentTabIndex rather than the argument; both callers set the field
        // to that same value first.
        mViewPager.setCurrentItem(mCurrentTabIndex, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doItemSelect = true;
        switch (item.getItemId()) {
            // The home button closes the activity and reports the item as handled; other items go
            // to the superclass.
            case android.R.id.home: {
                finish();
            }
                break;
            default: {
                doItemSelect = super.onOptionsItemSelected(item);
            }
                break;
        }
        return doItemSelect;
    }

    /**
     * Sends a statistics value naming the tab being switched to; an unknown index sends nothing.
     */
    private void doUmeng(int index) {
        switch (index) {
            case DOWNLOADINGINDEX:
                doUmengEvent(getUmengEventId(), getUmengEventKey(),
                        "downloading_list_tab");
                break;
            case DOWNLOADHISTORYINDEX:
                doUmengEvent(getUmengEventId(), getUmengEventKey(),
                        "downloaded_history_tab");
                break;
            default:
                break;
        }
    }

    /**
     * The event id and the key are both the simple class name, DownloadManagerActivity.
     */
    private String getUmengEventId() {
        return DownloadManagerActivity.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return DownloadManagerActivity.class.getSimpleName();
    }

    private void doUmengEvent(String eventId, String key, String value) {
        // Events are sent only while the global statistics switch is on, and each carries a single
        // key/value pair.
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> eventMap = new HashMap<String, String>();
            eventMap.put(key, value);
            StatisticsEvent.onEvent(this, eventId, eventMap);
        }
    }
}
