/*
 * Drives an online discovery screen: a looping banner of focus entries above four tab fragments,
 * with an error view shown instead when offline. onResume calls loadFocus, which requests the
 * entry list and arms a 30-second retry timer; the weakly held FocusListener passes the result to
 * updateFocus, which posts to mOnlineHandler so initViewPage rebuilds the banner pages and dots.
 * Image callbacks count loaded bitmaps, and retries stop once that count covers the list. A
 * 4.5-second Timer and the banner page listener share mCurrentImgIndex and mOldImgIndex to advance
 * pages and move the selected dot, wrapping through a copy page at each end.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.fusion.ICurrentAlbumCallback;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaFocusManager;
import cn.dradaria.music.sdk.api.Task;
import cn.dradaria.music.sdk.data.FocusEntry;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.CurrentAlbumImageView;
import cn.dradaria.music.view.EnableChildScrollViewPager;
import cn.dradaria.music.view.NetErrorView;
import cn.dradaria.music.view.StickyLayout;
import cn.dradaria.music.view.ThemeColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the sticky layout's touch listener through giveUpTouchEvent, which initView registers on
 * mFindLayout.
 */
public class FindCategoryFragment extends Fragment implements StickyLayout.OnGiveUpTouchEventListener {

    private static final String TAG = "FindCategoryFragment";

    /**
     * Focus type codes compared with FocusEntry.mFocusType: 1, 2 and 3 pick the screen
     * FocusClickListener opens, and entries of type 4 are dropped by updateFocus before any page
     * is built.
     */
    private static final String FOCUS_TYPE_ARTIST = "1";

    private static final String FOCUS_TYPE_ALBUM = "2";

    private static final String FOCUS_TYPE_TOPIC = "3";

    private static final String FOCUS_TYPE_OTHER = "4";

    private static int IMG_CACHE = 8;

    /**
     * Delay and period, in milliseconds, of the banner auto-advance Timer.
     */
    private static final int PORTAIT_TIMER = 4500;

    /**
     * Message codes handled by mOnlineHandler; posting them moves Timer and loader work onto the
     * thread whose looper the handler was created on.
     */
    private static final int GET_FOCUS_SUC = 2;

    private static final int GET_FOCUS_FAIL = 3;

    private static final int NEXT_IMG = 1;

    private static final int MSG_FOCUS_LOADED = 4;

    /**
     * Most loads the retry timer starts while paused, counted from 0 because onPause resets
     * mFocusLoadNum.
     */
    private static final int FOUCS_LOAD_NUM = 3;

    private Context mContext;

    /**
     * Focus entries kept after filtering; when there is more than one, entry k is shown on banner
     * page k + 1.
     */
    private ArrayList<FocusEntry> mFocusList;

    private EnableChildScrollViewPager mFocusViewPager;

    private LinearLayout mPageBtnLayout;

    /**
     * Page dots, index-aligned with mLayoutList so a pager position selects its dot directly; the
     * two cycle copies get hidden dots.
     */
    private ArrayList<ImageView> mPageBtnList;

    private ArrayList<LinearLayout> mLayoutList;

    /**
     * Image views in page order, the cycle copies included; cleared and refilled by initViewPage.
     */
    private ArrayList<CurrentAlbumImageView> mFocusImageView;

    private NetErrorView mEmptyView;

    private NubiaFocusManager mFocusManager;

    private FocusListener mFocusListener;

    /**
     * Pager position of the selected banner page; static, so it is shared by every instance, and
     * reset to 0 in onDestroyView.
     */
    public static int mCurrentImgIndex = 0;

    private FocusPagerAdapter mAdapter;

    private MusicImageManager2 mImageManager;

    private StickyLayout mFindLayout;

    private ViewGroup.LayoutParams mParams;

    private RelativeLayout mXiamiLayout;

    private RelativeLayout leftLineImage;

    private ImageView tabIndicator = null;

    /**
     * Outstanding list request, cancelled before each new one, on a disconnect broadcast and in
     * onDestroy.
     */
    private Task mLoadTask = null;

    /**
     * Tab fragments, created on demand by TabPagerAdapter and null until then.
     */
    public OnlineArtistFragment OnlineArtistTab = null;

    public OnlineRecommendFragment OnlineRecommendTab = null;

    public OnlinePlayListFragment OnlinePlayListTab = null;

    public OnlineTopicListFragment OnlineTopicListTab = null;

    /**
     * Selected tab: 0 artists, 1 recommendations, 2 playlists, 3 topic lists, matching
     * TabPagerAdapter; starts on 1.
     */
    private int mCurrentTabIndex = 1;

    private TextView mTextTab1;

    private TextView mTextTab2;

    private TextView mTextTab3;

    private TextView mTextTab4;

    private ArrayList<View> mTabViewList;

    /**
     * Makes the first onPageSelected on a real page skip restarting the auto-advance timer.
     */
    private boolean misFirstSwitchFocusImg = true;

    /**
     * Position whose dot showCurrent turns back to unselected; onPageSelected sets it to the new
     * position after each change.
     */
    private int mOldImgIndex = 0;

    /**
     * Entries per banner page and step of the page loop in initViewPage; onCreateView sets it to
     * 1.
     */
    private int mUnit = 1;

    /**
     * True after a successful list load and false after a disconnect broadcast; a connect
     * broadcast reloads only while it is false.
     */
    private boolean mIsNetWorkAvail = false;

    /**
     * One-shot 30-second retry timer armed by startLoadingTimer.
     */
    private Timer mLoadTimer = null;

    /**
     * Bitmap callbacks received since the last loadFocus.
     */
    private int mFocusLoadCount = 0;

    /**
     * True from onPause until onResume; switches LoadTimerTask to its capped retry rule.
     */
    private boolean mIsLeaveFlag = false;

    /**
     * Once true, loadFocus returns without requesting; LoadTimerTask recomputes it each time it
     * fires.
     */
    private boolean mIsFocusAllLoaded = false;

    /**
     * Loads started since the last onPause, compared with FOUCS_LOAD_NUM.
     */
    private int mFocusLoadNum = 0;

    /**
     * Entry count, at least 1, from the last initViewPage; static, and shadowed by a local in
     * showNextFocusImage.
     */
    private static int COUNT = 4;

    /**
     * Auto-advance Timer, non-null only while it is running.
     */
    private Timer mTimer;

    private ViewPager mTabViewPager;

    /**
     * Serialises list results, auto-advance ticks and bitmap callbacks; onDetach and onDestroyView
     * clear its queue so no queued message runs against a torn-down view.
     */
    private Handler mOnlineHandler = new Handler()
    {

        @Override
        public final void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // A successful load rebuilds the banner with images; a failure rebuilds it with a
                // null list, so the main pages keep the placeholder image.
                case GET_FOCUS_SUC:
                    initViewPage(mFocusList);
                    break;
                case GET_FOCUS_FAIL:
                    BeanLog.v(TAG, "handleMessage!fail");
                    initViewPage(null);
                    break;
                case NEXT_IMG:
                    showNextFocusImage();
                    break;
                case MSG_FOCUS_LOADED:

                    BeanLog.d(TAG, "MSG_FOCUS_LOADED");

                    // Every callback counts, whichever view it came from, so with 3 entries the
                    // flag turns true at the third callback even though 5 image views exist.
                    mFocusLoadCount++;
                    mIsFocusAllLoaded = (mFocusLoadCount >= mFocusList.size());

                    BeanLog.d(TAG, "MSG_FOCUS_LOADED mFocusLoadCount=" + mFocusLoadCount + ",size=" + mFocusList.size()
                            + ",mIsFocusAllLoaded=" + mIsFocusAllLoaded);

                    break;

                default:
                    break;
            }

        }

    };

    private ViewPager.OnPageChangeListener mFocusPagerChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

            BeanLog.v(TAG, "onPageScrollStateChanged,arg0:" + arg0);
            // Reacts only while the host activity's tab index is 1; state 0 (idle) restarts
            // auto-advance, while 1 and 2 (dragging, settling) stop it so a tick does not move the
            // pager during a swipe.
            if (MusicMainActivity.mCurrentTabIndex == 1) {
                if (arg0 == 0) {
                    startAutoSwitchFocusTimer();
                } else if (arg0 == 1 || arg0 == 2) {
                    stopAutoSwitchFocusTimer();
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
            BeanLog.v(TAG, "onPageScrolled,arg0:" + arg0 + ",arg1:" + arg1 + ",arg2:" + arg2);
        }

        @Override
        public void onPageSelected(int arg0)
        {
            BeanLog.v(TAG, "onPageSelected() arg0=" + arg0);
            BeanLog.v(TAG, "onPageSelected() mFocusList.size()=" + mFocusList.size());
            BeanLog.v(TAG, "onPageSelected() mFocusImageView.size()=" + mFocusImageView.size());

            if (mLayoutList == null) {
                // Ignores selections before initView has created the page list.
                return;
            }

            boolean isAutoScrallFocusImg = true;

            // With 3 entries the pages are [copy of 2, 0, 1, 2, copy of 0]: landing on page 4
            // jumps without animation to page 1 and clears dot 3, landing on page 0 jumps to page
            // 3 and clears dot 1, so the loop looks endless.
            if (mLayoutList.size() - 1 == arg0) {
                // scroll the last to the first
                mOldImgIndex = mLayoutList.size() - 2;
                BeanLog.v(TAG, "onPageSelected(),scroll the last");
                mCurrentImgIndex = 1;
                isAutoScrallFocusImg = false;
            } else if (arg0 == 0) {
                // scroll the first to the last
                mOldImgIndex = 1;
                BeanLog.v(TAG, "onPageSelected(),scroll the first");
                mCurrentImgIndex = mLayoutList.size() - 2;
                isAutoScrallFocusImg = false;
            } else {
                mCurrentImgIndex = arg0;
                // The first selection of a real page does not start the timer; later ones restart
                // it so the next tick comes a full period after the change.
                if (misFirstSwitchFocusImg) {
                    misFirstSwitchFocusImg = false;
                } else {
                    BeanLog.v(TAG, "onPageSelected() call startAutoSwitchFocusTimer()");
                    startAutoSwitchFocusTimer();
                }
            }

            // The theme follows the pager position; showCurrent then swaps the dots and moves the
            // pager, without animation for the wrap jumps.
            ThemeColor.changeTheme(mContext, mCurrentImgIndex);
            showCurrent(isAutoScrallFocusImg);

            // Recording the new position here is what lets the next change unselect the right dot.
            mOldImgIndex = mCurrentImgIndex;
        }

    };

    @Override
    public void onAttach(Activity activity)
    {
        BeanLog.i(TAG, "onAttach");
        this.mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be MusicMainActivity, which keeps this instance in its
        // findFragment field.
        MusicMainActivity musicMainActivity = (MusicMainActivity) getActivity();
        if (musicMainActivity != null && this instanceof FindCategoryFragment) {
            musicMainActivity.findFragment = this;
            BeanLog.d(TAG, "onCreate() activity.findFragment=" + musicMainActivity.findFragment);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.find_category_fragment, null);

        // mUnit is fixed at 1 here, so each banner page holds one image and each entry gets one
        // dot.
        mUnit = 1;
        rootView.buildLayer();
        Paint paint = new Paint();
        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The lists must exist before initView, because initViewPage clears mFocusImageView and
        // reads mFocusList.
        mContext = getActivity();
        mFocusList = new ArrayList<FocusEntry>();
        mFocusImageView = new ArrayList<CurrentAlbumImageView>();
        initView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops queued messages so none runs after the fragment leaves its activity.
        if (mOnlineHandler != null) {
            mOnlineHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onThemeChanged() {
        // Forwards the theme change to the selected tab only; a tab fragment not yet created is
        // null, and the resulting exception is swallowed.
        try {
            switch (mCurrentTabIndex) {
                case 0:
                    OnlineArtistTab.onThemeChanged();
                    break;
                case 1:
                    OnlineRecommendTab.onThemeChanged();
                    break;
                case 2:
                    OnlinePlayListTab.onThemeChanged();
                    break;
                case 3:
                    OnlineTopicListTab.onThemeChanged();
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true when the selected tab's list is empty, or shows its first row with that row's
     * top at or below the top edge, or has no child view yet; false when it is scrolled down or no
     * list is found.
     */
    @Override
    public boolean giveUpTouchEvent(MotionEvent event)
    {
        AbsListView expandableListView = getCurrentAbsListView();

        BeanLog.d(TAG, "giveUpTouchEvent() expandableListView=" + expandableListView);
        if (expandableListView != null) {
            BeanLog.d(TAG, "giveUpTouchEvent() expandableListView.getCount()=" + expandableListView.getCount());
            BeanLog.d(TAG, "giveUpTouchEvent() expandableListView.getFirstVisiblePosition()="
                    + expandableListView.getFirstVisiblePosition());

            if (expandableListView.getCount() == 0) {
                return true;
            }
            if (expandableListView.getFirstVisiblePosition() == 0) {
                View view = expandableListView.getChildAt(0);
                BeanLog.d(TAG, "giveUpTouchEvent() view=" + view);
                if (view == null || view.getTop() >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * to init components in UI View
     */
    private void initView()
    {
        // Runs once the fragment's view exists; if getView() is null nothing is wired.
        View mContentView = getView();
        if (mContentView != null) {
            mFindLayout = (StickyLayout) mContentView.findViewById(R.id.sticky_layout);
            mXiamiLayout = (RelativeLayout) mContentView.findViewById(R.id.xiami_layout);
            mEmptyView = (NetErrorView) mContentView.findViewById(R.id.net_emptyView_layout);
            NetErrorView.RefreshListener refreshListener = new NetErrorView.RefreshListener() {

                @Override
                public void refreshData() {
                    if (NetworkHelper.isNetworkConnected(mContext)) {
                        updateFragment();
                    }
                }
            };
            mEmptyView.setRefreshListener(refreshListener);
            NetErrorView.TextClickListener textClickListener = new NetErrorView.TextClickListener()
            {

                @Override
                public void textClick()
                {

                    // The error view's text link switches the host activity to its local tab.
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof MusicMainActivity) {
                        MusicMainActivity mainActivity = (MusicMainActivity) activity;
                        mainActivity.toLocaltab();
                    }
                }
            };
            mEmptyView.setTextClickListener(textClickListener);
            mFocusViewPager = (EnableChildScrollViewPager) mContentView.findViewById(R.id.image_viewpager);
            mPageBtnLayout = (LinearLayout) mContentView.findViewById(R.id.page_btn_layout);
            leftLineImage = (RelativeLayout) mContentView.findViewById(R.id.left_line);
            tabIndicator = (ImageView) mContentView.findViewById(R.id.tab);
            mPageBtnList = new ArrayList<ImageView>();
            mLayoutList = new ArrayList<LinearLayout>();
            mAdapter = new FocusPagerAdapter();

            mFindLayout.setOnGiveUpTouchEventListener(this);
            // The image manager is created once, over the image cache directory, and onDestroy
            // closes its cache.
            if (mImageManager == null) {
                String cachePath = PathManager.getInstance(mContext).getCachePath(PathManager.PathTag.IMAGE);
                mImageManager = MusicImageManager2.newInstance(mContext, cachePath, IMG_CACHE);
            }
            // Builds the banner before any data arrives; with the list still empty this yields one
            // placeholder page and a hidden dot.
            initViewPage(null);

            // 初始化fragment
            mTabViewPager = (ViewPager) mContentView.findViewById(R.id.online_view_pager);

            // Uses the child fragment manager, so the tab fragments live inside this fragment.
            TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            mTabViewPager.setAdapter(tabPagerAdapter);

            // A limit of 3 keeps all four tab fragments alive, since any tab is at most three
            // pages from the others.
            mTabViewPager.setOffscreenPageLimit(3);
            mTextTab1 = (TextView) mContentView.findViewById(R.id.tab1);
            mTextTab2 = (TextView) mContentView.findViewById(R.id.tab2);
            mTextTab3 = (TextView) mContentView.findViewById(R.id.tab3);
            mTextTab4 = (TextView) mContentView.findViewById(R.id.tab4);
            mTabViewList = new ArrayList<View>();
            mTabViewList.add(mTextTab1);
            mTabViewList.add(mTextTab2);
            mTabViewList.add(mTextTab3);
            mTabViewList.add(mTextTab4);

            mTextTab1.setOnClickListener(tabClickListener);
            mTextTab2.setOnClickListener(tabClickListener);
            mTextTab3.setOnClickListener(tabClickListener);
            mTextTab4.setOnClickListener(tabClickListener);

            // The screen metrics and pager position below are only logged.
            DisplayMetrics metric = new DisplayMetrics();
            Activity act = (Activity) mContext;
            act.getWindowManager().getDefaultDisplay().getMetrics(metric);

            int iScreenWidth = metric.widthPixels;
            int iScreenHeight = metric.heightPixels;
            int pos[] = new int[2];

            mTabViewPager.getLocationOnScreen(pos);

            BeanLog.v(TAG, "initView() pos[0]=" + pos[0]);
            BeanLog.v(TAG, "initView() pos[1]=" + pos[1]);
            BeanLog.v(TAG, "initView() iScreenWidth=" + iScreenWidth);
            BeanLog.v(TAG, "initView() iScreenHeight=" + iScreenHeight);
            BeanLog.v(TAG, "initView() MusicMainActivity.iPlayBarHeight=" + MusicMainActivity.iPlayBarHeight);
            ViewGroup.LayoutParams layoutParams = mTabViewPager.getLayoutParams();

            BeanLog.v(TAG, "initView() layoutParams.width=" + layoutParams.width);
            BeanLog.v(TAG, "initView() layoutParams.height=" + layoutParams.height);

            mTabViewPager.setOnPageChangeListener(mTabPagerChangeListener);

            // Chooses between content and error view from the connection state at build time.
            if (NetworkHelper.isNetworkConnected(mContext)) {
                mFindLayout.setVisibility(View.VISIBLE);
                if (mEmptyView != null) {
                    mEmptyView.setVisibility(View.INVISIBLE);
                }
            } else {
                mFindLayout.setVisibility(View.INVISIBLE);
                if (mEmptyView != null) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }

            if (tabIndicator != null) {
                ThemeColor.drawTabIndicator(mContext, tabIndicator);
            }

            // mCurrentTabIndex starts at 1, so the recommendation tab is shown first.
            mTabViewPager.setCurrentItem(mCurrentTabIndex, true);

        }
    }

    /**
     * Takes a list result from FocusListener; a result code of 0 with a non-null list counts as
     * success.
     */
    private void updateFocus(int iLoadResult, ArrayList<FocusEntry> list)
    {
        if (null != list && iLoadResult == 0) {
            mFocusList.clear();
            for (FocusEntry focusEntry : list) {
                // Type 4 entries are skipped, so they never get a banner page.
                if (!FOCUS_TYPE_OTHER.equals(focusEntry.mFocusType)) {
                    mFocusList.add(focusEntry);
                }
            }
            mIsNetWorkAvail = true;
            // Clearing the queue first drops any tick or bitmap message still pending for the old
            // pages before the rebuild.
            mOnlineHandler.removeCallbacksAndMessages(null);
            mOnlineHandler.sendEmptyMessage(GET_FOCUS_SUC);
        } else {
            mOnlineHandler.sendEmptyMessage(GET_FOCUS_FAIL);
        }
    }

    /**
     * Replaces any pending retry with one that fires 30 seconds from now; LoadTimerTask then
     * decides whether to reload.
     */
    public void startLoadingTimer() {
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
        }

        mLoadTimer = new Timer();
        mLoadTimer.schedule(new LoadTimerTask(), 30 * 1000);
    }

    /**
     * Rebuilds every banner page and dot from mFocusList; the list argument only decides whether
     * the main pages load images or keep the placeholder. With more than one entry a copy of the
     * last entry goes first and a copy of the first goes last, so 3 entries give 5 pages and 5
     * dots.
     */
    private void initViewPage(List<FocusEntry> list)
    {
        // Returns until initView has found the pager and created the adapter.
        if (null == mFocusViewPager || null == mAdapter || null == mContext) {
            return;
        }

        mPageBtnList.clear();
        mPageBtnLayout.removeAllViews();

        mLayoutList.clear();
        mFocusImageView.clear();
        // COUNT is the number of real pages: the entry count, or 1 for an empty list, which then
        // gets a single placeholder page.
        COUNT = 1;
        if (null != mFocusList && !mFocusList.isEmpty()) {
            COUNT = mFocusList.size();

        }
        if (COUNT == 0) {
            COUNT = 1;
        }

        // The leading copy must be added before the loop so that entry k lands at pager position k
        // + 1.
        if (null != mFocusList && mFocusList.size() > 1) {// add only when size > 1
            addExtraFocusImageForCycle(mFocusList.size() - 1);
        }

        for (int i = 0; i < COUNT; i = i + mUnit) {

            ImageView pageBtn = new ImageView(mContext);
            // Dots are offset by one when copies exist, so the dot for entry i sits at list index
            // i + 1 and is compared with the pager position.
            if ((null != mFocusList && mFocusList.size() > 1 ? i + 1 : i) == mCurrentImgIndex) {
                pageBtn.setImageResource(R.drawable.focus_selected);

            } else {
                pageBtn.setImageResource(R.drawable.focus_unselected);
            }

            // A lone page hides its dot; the mUnit == 2 branch does the same for two pages.
            if (mUnit == 1) {
                if (COUNT == 1) {
                    pageBtn.setVisibility(View.GONE);

                }
            }

            if (mUnit == 2) {
                if (COUNT == 2) {
                    pageBtn.setVisibility(View.GONE);

                }
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.focus_point_space);
            pageBtn.setLayoutParams(params);

            mPageBtnList.add(pageBtn);
            mPageBtnLayout.addView(pageBtn);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout l = new LinearLayout(mContext);
            l.removeAllViews();
            l.setOrientation(LinearLayout.HORIZONTAL);

            BeanLog.v(TAG, "mUnit=" + mUnit);

            for (int j = 0; j < mUnit; j++) {
                CurrentAlbumImageView img = new CurrentAlbumImageView(mContext);
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // Images load only when a list was passed and i + j names an entry; otherwise the
                // page shows the default focus drawable.
                if (null != mFocusList && !mFocusList.isEmpty() && null != list && i + j < mFocusList.size()) {
                    mImageManager.loadImage(mFocusList.get(i + j).mImageUrl, img);

                    img.setOnClickListener(new FocusClickListener(i + j));
                    // The callback index is the page-loop index i; with mUnit 1 it equals the
                    // entry index i + j.
                    img.setCurrentAlbumCallback(new AlbumCallback(i));
                } else {
                    BeanLog.d(TAG, "initViewPage() def_focus_img");
                    img.setBackgroundResource(R.drawable.def_focus_img);
                }
                mFocusImageView.add(img);

                BeanLog.d(TAG, "l.addView(img, params)");
                l.addView(img, params2);

            }
            mLayoutList.add(l);
        }
        // Setting the adapter again makes the pager pick up the rebuilt page list.
        mFocusViewPager.setAdapter(mAdapter);
        mFocusViewPager.setOnPageChangeListener(mFocusPagerChangeListener);

        // The trailing copy is added after the loop, and the pager starts on position 1, the first
        // real entry.
        if (null != mFocusList && mFocusList.size() > 1) {
            addExtraFocusImageForCycle(0);
            mFocusViewPager.setCurrentItem(1, true);
        }

    }

    /**
     * Appends one cycle page showing entry i with a hidden dot, keeping mPageBtnList,
     * mFocusImageView and mLayoutList the same length; a click or bitmap on the copy acts as entry
     * i.
     */
    private void addExtraFocusImageForCycle(int i)
    {
        if (null != mFocusList && mFocusList.size() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.focus_point_space);

            ImageView pageBtn = new ImageView(mContext);
            pageBtn.setImageResource(R.drawable.focus_unselected);
            pageBtn.setLayoutParams(params);
            pageBtn.setVisibility(View.GONE);
            mPageBtnList.add(pageBtn);
            mPageBtnLayout.addView(pageBtn);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout l = new LinearLayout(mContext);
            l.removeAllViews();
            l.setOrientation(LinearLayout.HORIZONTAL);

            CurrentAlbumImageView img = new CurrentAlbumImageView(mContext);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            if (null != mFocusList && !mFocusList.isEmpty()) {
                mImageManager.loadImage(mFocusList.get(i).mImageUrl, img);
                img.setOnClickListener(new FocusClickListener(i));
                img.setCurrentAlbumCallback(new AlbumCallback(i));
            }
            mFocusImageView.add(img);
            l.addView(img, params2);

            mLayoutList.add(l);

            mAdapter.notifyDataSetChanged();

        } else {
            BeanLog.d(TAG, "addExtraFocusImageForCycle,mFocusList.size()<1,no need to cycle");
        }
    }

    /**
     * Restarts auto-advance: any running Timer is cancelled, and a new one is started only while
     * the fragment is visible.
     */
    public void startAutoSwitchFocusTimer()
    {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mOnlineHandler != null) {
            mOnlineHandler.removeCallbacks(null);
            if (isVisible()) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask()
                {

                    @Override
                    public final void run() {

                        // Runs on the Timer thread; a tick is posted only when the sticky layout
                        // reports status 1, and pending ticks are removed first so at most one
                        // waits in the queue.
                        if (mFindLayout.getStickyLayoutStatus() == 1) {
                            mOnlineHandler.removeMessages(NEXT_IMG);
                            mOnlineHandler.sendEmptyMessage(NEXT_IMG);
                        }
                    }
                }, PORTAIT_TIMER, PORTAIT_TIMER);
            }
        }
    }

    /**
     * Cancels the Timer and drops any tick already queued, so the banner stops at once.
     */
    public void stopAutoSwitchFocusTimer()
    {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mOnlineHandler != null) {
            mOnlineHandler.removeMessages(NEXT_IMG);
        }
    }

    /**
     * The receiver is registered here and unregistered in onStop; the pair must stay matched,
     * since unregistering a receiver that is not registered throws.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("preset.newwork_connected");
        filter.addAction("preset.network_disconnected");
        mContext.registerReceiver(mNetReceiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mContext.unregisterReceiver(mNetReceiver);
    }

    @Override
    public void onDestroyView()
    {
        BeanLog.v(TAG, "destroyView");
        super.onDestroyView();
        // The static banner position is reset so the next view starts from position 0.
        mCurrentImgIndex = 0;
        mOldImgIndex = 0;
        if (mOnlineHandler != null) {
            mOnlineHandler.removeCallbacksAndMessages(null);
            mOnlineHandler.removeCallbacks(null);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Writes pending image cache data before the fragment goes to the background.
        if (mImageManager != null) {
            mImageManager.flushCache();
        }
        StatisticsEvent.onPageEnd(FindCategoryFragment.this.getClass().toString());
        stopAutoSwitchFocusTimer();
        // Marks the fragment as away and resets the load counter, so LoadTimerTask allows up to
        // FOUCS_LOAD_NUM more loads while paused.
        mIsLeaveFlag = true;
        mFocusLoadNum = 0;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        StatisticsEvent.onPageStart(FindCategoryFragment.this.getClass().toString());
        mIsLeaveFlag = false;
        // Each resume requests the list again unless all banner images have already loaded.
        loadFocus();
    }

    /**
     * Starts one list request, superseding any request or retry timer still running: the bitmap
     * count restarts at 0, the load counter goes up, and a new 30-second retry is armed. An
     * exception from the request is printed and leaves no retry timer armed.
     */
    private void loadFocus() {
        if (!mIsFocusAllLoaded) {
            try {
                if (mFocusManager == null) {
                    mFocusManager = NubiaFocusManager.getInstance(mContext);
                }
                if (mFocusListener == null) {
                    mFocusListener = new FocusListener(FindCategoryFragment.this);
                }
                if (mLoadTask != null) {
                    mLoadTask.cancel();
                }
                if (mLoadTimer != null) {
                    mLoadTimer.cancel();
                }
                mFocusLoadCount = 0;
                mFocusLoadNum++;
                BeanLog.d(TAG, "loadFocus getFocusList");
                mLoadTask = mFocusManager.getFocusList(mContext, mFocusListener);
                startLoadingTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Closes the image cache and cancels the outstanding request and retry timer.
        super.onDestroy();
        if (null != mImageManager) {
            mImageManager.closeCache();
        }

        if (mLoadTask != null) {
            mLoadTask.cancel();
            mLoadTask = null;
        }

        if (mLoadTimer != null) {
            mLoadTimer.cancel();
            mLoadTimer = null;
        }
    }

    /**
     * Advances the banner one page on a Timer tick. The local COUNT is the pager's page count
     * including copies, so advancing needs at least two entries. With 3 entries (5 pages),
     * position 2 moves to 3 with animation, while position 3 would reach the trailing copy 4, so
     * it jumps to 1 without animation and clears dot 3.
     */
    private void showNextFocusImage()
    {

        if (mAdapter != null) {
            int COUNT = mAdapter.getCount();
            if (COUNT > 2 && mFocusViewPager != null) {
                int a = mFocusViewPager.getCurrentItem() % COUNT;
                a = a + 1;

                boolean isAutoScrallFocusImg = true;
                if (COUNT - 1 == a) { // Last item of pager is the extra cycle page, skip it
                    isAutoScrallFocusImg = false;
                    mOldImgIndex = COUNT - 2;
                    a = 1;
                }

                mCurrentImgIndex = a;

                BeanLog.d(TAG, "showNextFocusImage,mCurrentImgIndex:" + mCurrentImgIndex + ",mOldImgIndex:"
                        + mOldImgIndex);
                showCurrent(isAutoScrallFocusImg);
            }
        }
    }

    /**
     * Unselects the dot at mOldImgIndex, selects the one at mCurrentImgIndex and moves the pager
     * there; both indexes must be within the dot list, otherwise nothing changes.
     */
    private void showCurrent(boolean isAutoScrallFocusImg)
    {
        if (mOldImgIndex < mPageBtnList.size() && mCurrentImgIndex < mPageBtnList.size()) {

            mPageBtnList.get(mOldImgIndex).setImageResource(R.drawable.focus_unselected);
            mPageBtnList.get(mCurrentImgIndex).setImageResource(R.drawable.focus_selected);
            mFocusViewPager.setCurrentItem(mCurrentImgIndex, isAutoScrallFocusImg);
        }
    }

    /**
     * Opens the screen for one entry; position indexes mFocusList, so a cycle copy opens the same
     * entry as the page it copies.
     */
    private final class FocusClickListener implements View.OnClickListener
    {
        private int position;

        public FocusClickListener(int position) {
            this.position = position;
        }

        @Override
        public final void onClick(View v) {
            // The statistics event is recorded even for types that then open nothing.
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "focus_click");

            String code = mFocusList.get(position).mCode;
            String type = mFocusList.get(position).mFocusType;
            Intent i = new Intent();
            i.putExtra("type", type);
            // Type 1 opens an artist's album list with the code as artist id; types 2 and 3 open a
            // playlist detail with playlisttype 3 or 2 and the code parsed as a long, so those
            // codes must be numeric; any other type returns.
            if (type.equals(FOCUS_TYPE_ARTIST)) {
                i.setClass(mContext, OnlineAlbumListActivity.class);
                i.putExtra("onlinealbum_artistid", String.valueOf(code));
                i.putExtra("onlinealbum_artistname", mFocusList.get(position).mDescription);

            } else if (type.equals(FOCUS_TYPE_ALBUM)) {
                i.setClass(mContext, OnlinePlayListDetailActivity.class);
                i.putExtra("playlistnetid", Long.valueOf(code));
                i.putExtra("playlisttitle", mFocusList.get(position).mDescription);
                i.putExtra("playlisttype", 3);
            } else if (type.equals(FOCUS_TYPE_TOPIC)) {
                i.setClass(mContext, OnlinePlayListDetailActivity.class);
                i.putExtra("playlistnetid", Long.valueOf(code));
                i.putExtra("playlisttitle", mFocusList.get(position).mDescription);
                i.putExtra("playlisttype", 2);
            } else {
                return;
            }
            startActivity(i);
        }

    }

    /**
     * Serves the prebuilt LinearLayouts in mLayoutList; the same view objects are reused, so
     * nothing is inflated here.
     */
    private final class FocusPagerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            return mLayoutList == null ? 0 : mLayoutList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // instantiateItem returns the view itself as the key, so identity of view and key is
            // all the check needs.
            return arg0.equals(arg1);
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            if (mLayoutList == null) {
                return null;
            } else {
                // At position 0 the view is detached from the pager before being added, since
                // adding a view that is still the pager's child throws.
                View view = mLayoutList.get(position % mLayoutList.size());
                if (mLayoutList.size() == position || position == 0) {
                    ((ViewPager) container).removeView(view);
                }

                ((ViewPager) container).addView(view);
                return view;
            }

        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            // Removes the page view for any position inside the list; other positions are ignored.
            if (mLayoutList != null && position < mLayoutList.size()) {
                ((ViewPager) container).removeView((mLayoutList.get(position % mLayoutList.size())));
            }

        }

    }

    /**
     * Public entry that redraws the indicator colour and moves it to the current tab.
     */
    public void onTabPageSelected() {
        if (tabIndicator != null) {
            ThemeColor.drawTabIndicator(mContext, tabIndicator);
        }

        setTabIndicator(mCurrentTabIndex);
    }

    /**
     * Resizes the left line so its width ends under the given tab, and gives that tab's label the
     * selected text style and the rest the normal one.
     */
    private void setTabIndicator(int currentTabIndex)
    {
        mParams = getImageParams(leftLineImage, currentTabIndex);
        leftLineImage.setLayoutParams(mParams);

        for (int i = 0; i < mTabViewList.size(); i++) {
            if (i == currentTabIndex) {
                ((TextView) mTabViewList.get(i)).setTextAppearance(mContext, R.style.ArkLightWhiteBigTextStyle);
            } else {
                ((TextView) mTabViewList.get(i)).setTextAppearance(mContext, R.style.ArkFindTabTextStyle);
            }
        }
    }

    /**
     * Finds the scrolling list of the selected tab fragment; a tab fragment not created yet makes
     * the call throw, which is logged, and null is returned.
     */
    public AbsListView getCurrentAbsListView()
    {
        AbsListView expandableListView = null;

        BeanLog.d(TAG, "getCurrentAbsListView() mCurrentTabIndex=" + mCurrentTabIndex);

        try {
            switch (mCurrentTabIndex) {
                case 0:
                    BeanLog.d(TAG, "getCurrentAbsListView() OnlineArtistTab=" + OnlineArtistTab);
                    expandableListView = OnlineArtistTab.getAbsListView();
                    break;
                case 1:
                    BeanLog.d(TAG, "getCurrentAbsListView() OnlineRecommendTab=" + OnlineRecommendTab);
                    expandableListView = OnlineRecommendTab.getAbsListView();
                    break;
                case 2:
                    BeanLog.d(TAG, "getCurrentAbsListView() OnlinePlayListTab=" + OnlinePlayListTab);
                    expandableListView = OnlinePlayListTab.getAbsListView();
                    break;
                case 3:
                    BeanLog.d(TAG, "getCurrentAbsListView() OnlineTopicListTab=" + OnlineTopicListTab);
                    expandableListView = OnlineTopicListTab.getAbsListView();
                    break;
            }
        } catch (Exception e) {
            BeanLog.e(TAG, "getCurrentAbsListView() Exception=" + e.toString());
        }

        return expandableListView;

    }

    /**
     * Reports a loaded banner bitmap: it counts toward mFocusLoadCount through the handler,
     * reveals mXiamiLayout, and passes the bitmap and position to ThemeColor.calcImageColorHue on
     * a new thread, keeping that work off the calling thread.
     */
    private final class AlbumCallback implements ICurrentAlbumCallback
    {
        public int position = -1;

        public AlbumCallback(int position) {
            this.position = position;
        }

        @Override
        public void onCurrentAlbumUpdata(final Bitmap bm)
        {
            BeanLog.d(TAG, "mFocusLoadedCallback bm.getWidth()=" + bm.getWidth());
            BeanLog.d(TAG, "mFocusLoadedCallback bm.getHeight()=" + bm.getHeight());

            mOnlineHandler.sendEmptyMessage(MSG_FOCUS_LOADED);
            mXiamiLayout.setVisibility(View.VISIBLE);

            new Thread(new Runnable()
            {

                @Override
                public void run() {
                    BeanLog.d(TAG, "onTabPageSelected,[jdoe,debug]" + Thread.currentThread().getName());
                    ThemeColor.calcImageColorHue(mContext, position, bm);
                }
            }).start();

        }
    }

    private ViewPager.OnPageChangeListener mTabPagerChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        // Runs for swipes and for setCurrentItem from changeCurrentTab: records a statistics
        // event, stores the tab, and updates indicator and theme.
        @Override
        public void onPageSelected(int arg0)
        {

            BeanLog.d(TAG, "onPageSelected page = " + arg0);

            doUmeng(arg0);
            mCurrentTabIndex = arg0;

            setTabIndicator(mCurrentTabIndex);
            onThemeChanged();

        }
    };

    /**
     * Updates the indicator at once, then moves the pager only if the tab changed; the pager's
     * listener then repeats the indicator update and applies the theme.
     */
    private void changeCurrentTab(int index)
    {
        BeanLog.v(TAG, "changeCurrentTab() index=" + index);

        setTabIndicator(index);
        if (mCurrentTabIndex != index) {
            mCurrentTabIndex = index;

            BeanLog.v(TAG, "mTabViewPager.setCurrentItem index=" + index);
            mTabViewPager.setCurrentItem(mCurrentTabIndex, true);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            int index = 0;

            // An unknown view id falls back to tab 0.
            switch (v.getId()) {
                case R.id.tab1:
                    index = 0;
                    break;

                case R.id.tab2:
                    index = 1;
                    break;

                case R.id.tab3:
                    index = 2;
                    break;

                case R.id.tab4:
                    index = 3;
                    break;
            }

            changeCurrentTab(index);
        }
    };

    /**
     * Creates each tab fragment the first time it is asked for and stores it in its public field,
     * which onThemeChanged and getCurrentAbsListView read; the count is fixed at four.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter
    {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            BeanLog.v(TAG, "MyFragmentPagerAdapter getItem index=" + index);
            Fragment fragment = null;
            switch (index) {
                case 0:
                    if (OnlineArtistTab == null) {
                        OnlineArtistTab = new OnlineArtistFragment();
                    }
                    fragment = OnlineArtistTab;
                    break;
                case 1:
                    if (OnlineRecommendTab == null) {
                        OnlineRecommendTab = new OnlineRecommendFragment();
                    }
                    fragment = OnlineRecommendTab;
                    break;
                case 2:
                    if (OnlinePlayListTab == null) {
                        OnlinePlayListTab = new OnlinePlayListFragment();
                    }
                    fragment = OnlinePlayListTab;
                    break;
                case 3:
                    if (OnlineTopicListTab == null) {
                        OnlineTopicListTab = new OnlineTopicListFragment();
                    }
                    fragment = OnlineTopicListTab;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    /**
     * Computes the line width as fractions of the screen width: a 1080-pixel-wide screen gives 168
     * + 248 × page pixels, for example 664 for page 2, minus half of the ark_75_px dimension.
     */
    private ViewGroup.LayoutParams getImageParams(RelativeLayout imageView, int page)
    {
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        BeanLog.v("width:" + width + "+++index+" + page);
        // The returned object is the view's own layout params, changed in place.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();

        float nLineLeft = 168f / 1080f;
        float nLineWidth = 248f / 1080;

        params.width = (int) (width * (nLineLeft + nLineWidth * page)
                - getResources().getDimensionPixelSize(R.dimen.ark_75_px) * 0.5);

        return params;
    }

    /**
     * A connect broadcast shows the content and reloads only if no list has loaded since the last
     * disconnect; a disconnect shows a toast, clears that flag, and cancels the pending request
     * and retry timer.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver()
    {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("preset.newwork_connected")) {
                if (mIsNetWorkAvail == false) {
                    showEmptyLayout(false);
                    loadFocus();
                }
            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
                mIsNetWorkAvail = false;

                if (mLoadTimer != null) {
                    mLoadTimer.cancel();
                }
                if (mLoadTask != null) {
                    mLoadTask.cancel();
                }
            }
        }
    };

    /**
     * Static and holding the fragment weakly, so a pending request does not keep it alive; a
     * result arriving after the fragment is collected is dropped.
     */
    private static final class FocusListener implements NubiaFocusManager.INubiaFocusListener
    {

        private WeakReference<FindCategoryFragment> fragmentRef;

        public FocusListener(FindCategoryFragment fragment) {
            fragmentRef = new WeakReference<FindCategoryFragment>(fragment);
        }

        @Override
        public final void onGetFocusList(int iLoadResult, ArrayList<FocusEntry> list) {
            if (fragmentRef != null) {
                FindCategoryFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.updateFocus(iLoadResult, list);
                }
            }
        }

    }

    /**
     * true shows the error view and hides the content; false does the reverse.
     */
    private void showEmptyLayout(boolean isShow) {
        if (mFindLayout != null) {
            mFindLayout.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the content and hides the error view; it loads no data.
     */
    public void updateFragment() {
        BeanLog.w("testFragment", "updateFragment---");
        if (mFindLayout != null) {
            mFindLayout.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            BeanLog.w("testFragment", "emptyViewLayout not null");
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            BeanLog.w("testFragment", "mEmptyView null---");
        }
    }

    private final class LoadTimerTask extends TimerTask
    {
        @Override
        public final void run() {
            BeanLog.d(TAG, "loadTimerTask.run()");
            // Fires 30 s after each loadFocus on the Timer's own thread, and the check runs on the
            // main thread. An empty list counts as not loaded, so it keeps retrying.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
            // The flag is rebuilt from the bitmap count: with 3 entries and 3 callbacks it becomes
            // true and no reload happens.
            mIsFocusAllLoaded = false;
            if (mFocusList != null && !mFocusList.isEmpty()) {
                mIsFocusAllLoaded = (mFocusLoadCount >= mFocusList.size());
                BeanLog.d(TAG, "loadTimerTask.run() mFocusList.size()=" + mFocusList.size());
            }

            // While paused, reloads stop after FOUCS_LOAD_NUM loads since onPause; while resumed,
            // they go on as long as the network is up and the fragment is added.
            if (mIsLeaveFlag) {
                BeanLog.d(TAG, "LoadTimerTask mIsFocusAllLoaded=" + mIsFocusAllLoaded + ",mFocusLoadNum="
                        + mFocusLoadNum);
                if (!mIsFocusAllLoaded && isAdded() && mFocusLoadNum < FOUCS_LOAD_NUM) {
                    loadFocus();
                }
            } else {
                if (!mIsFocusAllLoaded && isAdded() && NetworkHelper.isNetworkConnected(mContext)) {
                    loadFocus();
                }
            }
                }
            });
        }
    }

    /**
     * Event id and key are both the simple class name, FindCategoryFragment.
     */
    private String getUmengEventId(){
        return FindCategoryFragment.class.getSimpleName();
    }

    private String getUmengEventKey(){
        return FindCategoryFragment.class.getSimpleName();
    }

    /**
     * Maps a tab index to its statistics value; indexes outside 0 to 3 record nothing.
     */
    private void doUmeng(int index){

        switch (index) {

            case 0:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "find_artist_tab");
                break;

            case 1:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "find_recommend_tab");
                break;
            case 2:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "find_playlist_tab");
                break;
            case 3:
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "find_toplist_tab");
                break;
        }
    }

    /**
     * Sends a one-entry map only when statistics are switched on in StatisticsEvent.
     */
    private void doUmengEvent(String eventId, String key, String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            StatisticsEvent.onEvent(mContext, eventId, map);
        }
    }


}
