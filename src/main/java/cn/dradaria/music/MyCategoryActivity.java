/*
 * Hosts the local music screen: a four-page ViewPager of playlist, song, artist and album
 * fragments under a custom action bar, with a text tab strip and an underline whose width follows
 * the pager. Tab clicks move the pager, and the pager's page-change listener updates the shared
 * static tab index, the highlighted tab, the underline and whether the scan or the more icon is
 * visible. On the song tab the more icon opens a popup that toggles the stored sort order or
 * starts a scan. Elsewhere the scan icon starts the scan directly. When statistics are enabled,
 * tab switches and button presses are reported.
 */
package cn.dradaria.music;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.MusicScanManager;
import cn.dradaria.music.scan.MusicScanProgress;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaMorePopup;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCategoryActivity extends BaseFragmentActivity {
    private static final String TAG = "MyCategoryActivity";

    /**
     * Static, so the last chosen tab outlives this activity and becomes the starting page the next
     * time it is created; values run 0 to 3 in adapter order.
     */
    public static int mCurrentTabIndex = 0;
    private Context mContext;
    private ActionBar mActionbar;
    private ViewGroup.LayoutParams mParams;
    private InputMethodManager mIme;
    private ViewPager mTabViewPager;
    private FragmentPagerAdapter mAdapter = null;
    private NubiaColorView mGridentView;
    private RelativeLayout mTabLayout;
    private RelativeLayout leftLineImage;
    private ImageView tabIndicator = null;
    private MyPlaylistFragment myPlaylistTab = null;
    private MyMusicFragment myMusicTab = null;
    private MyAlbumFragment myAlbumTab = null;
    private MyArtistsFragment myArtistTab = null;
    public MiniMusicPlayBar mPlayBar = null;
    private boolean mAutoScan = false;

    private TextView mTextTab1;
    private TextView mTextTab2;
    private TextView mTextTab3;
    private TextView mTextTab4;

    private View mLeftLayout;
    private View mRightLayout;

    /**
     * Underline geometry in pixels, filled at the end of initView: the width of one tab, the
     * offset to the first tab's centre, and half the indicator width truncated to an int.
     */
    private float mleftLineWidth1 = 0;
    private float mleftLineWidth2 = 0;
    private int mleftLineWidth3 = 0;

    // applies the theme color to the gradient header
    private final Handler mThemeHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    // The message is posted instead of run directly, so the colour is applied on a
                    // later pass of the main looper after onCreate has returned.
                    mGridentView.setColorIndex(ThemeColor.iColorTheme);
                    mGridentView.setEffectType(1);
                    mGridentView.invalidate();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_category_activity);

        // mContext must be set before initView, which uses it to get the input method service and
        // dimension resources.
        mContext = this;
        initView();

        initActionbar();

        setTitle(getResources().getString(R.string.local_music));

        final Message msg = mThemeHandler.obtainMessage();
        msg.what = 0;
        mThemeHandler.sendMessageDelayed(msg, 0);

        // auto scan when the caller reports that no songs were found
        Intent intent = getIntent();
        BeanLog.d(TAG, "onCreate -- intent = " + intent + ", found_song_cnt = " + intent.getIntExtra("found_song_cnt", -1));
        if (null != intent && 0 == intent.getIntExtra("found_song_cnt", -1)) {
            mAutoScan = true;
            BeanLog.d(TAG, "found_song_cnt = 0,auto scan");
        }
        mScanManager = new MusicScanManager(mContext, mAutoScan);

        // Tab 1 is the song list, the only tab whose action bar shows the more menu; the others
        // show the scan icon. This runs after initActionbar because both icons are looked up
        // there.
        if (MyCategoryActivity.mCurrentTabIndex == 1) {
            showMoreImage(true);
        } else {
            showMoreImage(false);
        }

    }

    private MusicScanManager mScanManager;
    private ImageView mScanMusicImgView = null;
    private ImageView mSearchMusicImageView = null;

    private NubiaMorePopup mPopupMenu;
    private ImageView mMoreImage;
    private NubiaMorePopup.OnClickListener mMusicListListener = new NubiaMorePopup.OnClickListener(){
        @Override
        public void onClick(int which){
            // Item 0 toggles between letter and time sorting, and item 1 starts a scan. A missing
            // preference counts as letter, so the first toggle switches to time.
            switch(which){
            case 0:
                if(myMusicTab!=null){
                    if(MusicUtils.getStringPref(mContext, SORT_TYPE,
                            SORT_BY_LETTER).equals(SORT_BY_TIME)){
                        doUmengEvent(getUmengEventId(),getUmengEventKey(),"sort_by_letter");
                        myMusicTab.setSortedType(BaseLetterListFragment.Sorted_Type.SORTED_LETTER);
                        MusicUtils.setStringPref(mContext, SORT_TYPE,
                                SORT_BY_LETTER);
                    }else{
                        doUmengEvent(getUmengEventId(),getUmengEventKey(),"sort_by_time");
                        myMusicTab.setSortedType(BaseLetterListFragment.Sorted_Type.SORTED_TIME);
                        MusicUtils.setStringPref(mContext, SORT_TYPE,
                                SORT_BY_TIME);
                    }
                }
                break;
            case 1:
                    scanMusic();
                break;
            default:
                break;
            }

        }
    };
    private NubiaMorePopup.OnClickListener mArtistListListener = new NubiaMorePopup.OnClickListener(){
        @Override
        public void onClick(int which){
            switch(which){
            case 0:
                scanMusic();
                break;
            case 1:
                Intent intent = new Intent();
                intent.setClass(MyCategoryActivity.this, MoreActivity.class);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Inflates the custom action bar view and wires its three icons: scan, search and the more
     * popup. The popup's item list is rebuilt on every tap, so its sort label matches the current
     * preference.
     */
    private void initActionbar(){
        // init action bar
        mActionbar = getActionBar();
        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setBackgroundDrawable(null);
        mActionbar.setCustomView(R.layout.my_catagory_actionbar);
        mActionbar.setDisplayShowHomeEnabled(false);

        mScanMusicImgView = (ImageView) mActionbar.getCustomView().findViewById(
                R.id.scan_music_imageview);
        mScanMusicImgView.setOnClickListener(mClickListener);

        mSearchMusicImageView = (ImageView) mActionbar.getCustomView().findViewById(
                R.id.search_music_imageview);

        mSearchMusicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUmengEvent("search", "search", MyCategoryActivity.class.getSimpleName());
                // launch search activity
                Intent searchIntent = new Intent(mContext, SearchActivity.class);
                mContext.startActivity(searchIntent);
            }
        });
        mPopupMenu = new NubiaMorePopup(MyCategoryActivity.this);
        mMoreImage = (ImageView) mActionbar.getCustomView().findViewById(
                R.id.more_menu);
        mMoreImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                BeanLog.v(TAG, "mycategory click more image");
                setMorePopupMenuList();
                mPopupMenu.setAnchorView(v);
                mPopupMenu.show(MyCategoryActivity.this);
            }
        });

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Menu panels other than the action bar, such as one opened by the hardware menu key, are
        // shown as the custom popup on the song tab. Returning false stops the system from opening
        // its own menu panel on any tab.
        if(android.view.Window.FEATURE_ACTION_BAR != featureId){
            setMorePopupMenuList();
            if(1 == mCurrentTabIndex && null != mPopupMenu &&
                    null != mMoreImage){
                mPopupMenu.setAnchorView(mMoreImage);
                mPopupMenu.show(MyCategoryActivity.this);
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the song fragment is in action mode and its menu item with id 25 exists and is
        // enabled, the menu key opens that fragment's own popup. The key is still passed to the
        // superclass.
        if (KeyEvent.KEYCODE_MENU == keyCode && 1 == mCurrentTabIndex
                && null != myMusicTab && myMusicTab.isActionMode()
                && null != myMusicTab.mMode && null != myMusicTab.mMode.getMenu()
                && null != myMusicTab.mMode.getMenu().findItem(25)
                && myMusicTab.mMode.getMenu().findItem(25).isEnabled()) {
            myMusicTab.showActionbarMorePopup();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only the song tab has a popup list. Its first entry shows the sort order a tap would switch
     * to: with time sorting stored it offers letter sorting, and otherwise it offers time sorting.
     */
    private void setMorePopupMenuList(){
        if(mCurrentTabIndex == 1){
            String[] mMoreItems = getResources().getStringArray(R.array.menu_music_list);
            if(MusicUtils.getStringPref(MyCategoryActivity.this,
                    SORT_TYPE,SORT_BY_LETTER).equals(SORT_BY_TIME)){
                mMoreItems[0] = getResources().getString(R.string.sort_music_letter);
            }else{
                mMoreItems[0] = getResources().getString(R.string.sort_music_time);
            }
            mPopupMenu.setItems(mMoreItems, mMusicListListener);
     }
    }

    private void scanMusic(){
            BeanLog.d(TAG, "mClickListener, click scan button");
            doUmengEvent("scan", "scan", MyCategoryActivity.class.getSimpleName());
            if (null != mScanManager) {
                mScanManager.startMusicScan(100);
            }
    }

    private void initView() {
        mGridentView = (NubiaColorView)findViewById(R.id.graident_view);
        mTabLayout = (RelativeLayout) findViewById(R.id.tab_title);
        leftLineImage = (RelativeLayout) findViewById(R.id.left_line);
        tabIndicator = (ImageView) findViewById(R.id.tab);
        // findViewById lookups come before the tab list and listeners are built, because
        // setTabIndicator below reads mIme, mTabLayout, leftLineImage and mTabViewList.
        mIme = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mTabViewPager = (ViewPager) findViewById(R.id.online_view_pager);
        mAdapter = new TabPagerAdapter(getSupportFragmentManager());

        mPlayBar = (MiniMusicPlayBar) findViewById(R.id.music_player_layout);

        mTextTab1 = (TextView) findViewById(R.id.tab1);
        mTextTab2 = (TextView) findViewById(R.id.tab2);
        mTextTab3 = (TextView) findViewById(R.id.tab3);
        mTextTab4 = (TextView) findViewById(R.id.tab4);

        mLeftLayout = findViewById(R.id.left_space);
        mRightLayout = findViewById(R.id.right_space);

        mTabViewList = new ArrayList<View>();
        mTabViewList.add(mTextTab1);
        mTabViewList.add(mTextTab2);
        mTabViewList.add(mTextTab3);
        mTabViewList.add(mTextTab4);
        // The spacers on each side of the strip act as extra targets for the first and last tabs.
        mLeftLayout.setOnClickListener(new TabClickListener(0));
        mTextTab1.setOnClickListener(new TabClickListener(0));
        mTextTab2.setOnClickListener(new TabClickListener(1));
        mTextTab3.setOnClickListener(new TabClickListener(2));
        mTextTab4.setOnClickListener(new TabClickListener(3));
        mRightLayout.setOnClickListener(new TabClickListener(3));
        setTabIndicator(mCurrentTabIndex);

        // With four pages, a limit of 3 keeps every fragment alive at once, so the four fragment
        // fields keep pointing at live fragments when action mode is exited on a page change.
        mTabViewPager.setOffscreenPageLimit(3);
        mTabViewPager.setAdapter(mAdapter);

        // The pager is moved before the page-change listener is attached, so this first selection
        // fires no statistics event and does not redo the tab highlighting already set above.
        mTabViewPager.setCurrentItem(mCurrentTabIndex, true);

        mTabViewPager.setOnPageChangeListener(mTabPagerChangeListener);

        // getDimensionPixelSize returns an int and getCount is an int, so the division truncates
        // before the result is stored as a float.
        mleftLineWidth1 = mContext.getResources().getDimensionPixelSize(R.dimen.ark_992_px)
                / mAdapter.getCount();
        mleftLineWidth2 = mleftLineWidth1 * 0.5f
                + mContext.getResources().getDimensionPixelSize(R.dimen.ark_44_px);
        mleftLineWidth3 = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.ark_75_px) * 0.5);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The play bar holds a service binding and receivers that need release. The static scan
        // progress and the scan manager are cleared here too.
        if (null != mPlayBar) {
            BeanLog.v(TAG, "unbindServiceAndUnRegisteReceiver Mycategory");
            mPlayBar.unbindServiceAndUnRegisteReceiver();
        }

        MusicScanProgress.clear();
        if (null != mScanManager) {
            mScanManager.clearMusicScan();
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Puts the underline at its fixed position for the given tab, hides the soft keyboard, and
     * gives the selected tab the light style and every other tab the normal style.
     */
    private void setTabIndicator(final int index) {
        BeanLog.v(TAG, "mycategory draw setTabIndicator");

        mIme.hideSoftInputFromWindow(mTabLayout.getWindowToken(), 0);
        mParams = getImageParams(leftLineImage, index);
        leftLineImage.setLayoutParams(mParams);
        for (int i = 0; i < mTabViewList.size(); i++) {
            if (i == index) {
                ((TextView) mTabViewList.get(i)).setTextAppearance(this,
                        R.style.ArkLightWhiteBigTextStyle);
            } else {
                ((TextView) mTabViewList.get(i)).setTextAppearance(this,
                        R.style.ArkWhiteBigTextStyle);
            }
        }

    }

    /**
     * The more icon and the scan icon are never visible together: true shows only the more icon,
     * and false shows only the scan icon.
     */
    private void showMoreImage(boolean flag){
        if(flag){
            mMoreImage.setVisibility(View.VISIBLE);
            mScanMusicImgView.setVisibility(View.GONE);
        }else{
            mMoreImage.setVisibility(View.GONE);
            mScanMusicImgView.setVisibility(View.VISIBLE);
        }
    }
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BeanLog.d(TAG, "mClickListener, click scan button");
            scanMusic();
        }
    };
    private ViewPager.OnPageChangeListener mTabPagerChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int index) {
            BeanLog.d(TAG, "onPageSelected page = " + index + " "
                    + mTabViewPager.getOffscreenPageLimit());
            // Any open action mode is ended on all four fragments before the index changes, so no
            // selection mode stays open on a page that is no longer shown.
            exitActionMode();
            // This also runs after a tab click, which has already set the same index, so it is set
            // twice to the same value.
            mCurrentTabIndex = index;
            doUmeng(index);
            setTabIndicator(index);
            if(index==1){
                showMoreImage(true);
            }else{
                showMoreImage(false);
            }
        }

        @Override
        public void onPageScrolled(int positon, float v, int arg2) {
            // Page offset in tab widths: 168 + (1 + 0.5) * 248 = 540 when dragging halfway from
            // tab 1 to tab 2, with dimensions of 992, 44 and 75 px. Subtracting 37 gives 503, so
            // the line tracks the finger between the fixed positions that setTabIndicator sets.
            float size = mleftLineWidth2 + (positon + v) * mleftLineWidth1;
            ViewGroup.LayoutParams params = leftLineImage.getLayoutParams();
            // The underline is a RelativeLayout whose width is changed, not its position, so its
            // right edge marks the current tab.
            params.width = (int) (size - mleftLineWidth3);
            leftLineImage.setLayoutParams(params);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private final class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only for pages the FragmentManager does not already
         * hold. Pages it restores itself leave their field null, which is why every use of these
         * fields checks for null. An index outside 0 to 3 returns null.
         */
        @Override
        public Fragment getItem(int index) {
            Fragment fragment = null;
            BeanLog.v(TAG, "MyFragmentPagerAdapter getItem index=" + index);

            switch (index) {
                case 0:
                    myPlaylistTab = MyPlaylistFragment
                            .newInstance(MyCategoryActivity.this);
                    fragment = myPlaylistTab;
                    break;
                case 1:
                    myMusicTab = MyMusicFragment
                            .newInstance(MyCategoryActivity.this);
                    fragment = myMusicTab;
                    break;
                case 2:
                    myArtistTab = MyArtistsFragment
                            .newInstance(MyCategoryActivity.this);
                    fragment = myArtistTab;
                    break;
                case 3:
                    myAlbumTab = MyAlbumFragment
                            .newInstance(MyCategoryActivity.this);
                    fragment = myAlbumTab;
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and to the four tab views, since
            // the underline width divides by this count.
            return 4;
        }
    }

    private ArrayList<View> mTabViewList;
    private final class TabClickListener implements View.OnClickListener {
        // 第几个按钮
        private int tabIndex = 0;

        public TabClickListener(int index) {
            tabIndex = index;
        }
        @Override
        public final void onClick(final View v) {
             // A statistics event is logged on every click, even on the tab that is already
             // selected. The pager only moves when the tab changes.
             doUmeng(tabIndex);
            if (mCurrentTabIndex != tabIndex) {
                mCurrentTabIndex = tabIndex;
                BeanLog.v(TAG, "TabClickListener, mTabViewPager.setCurrentItem index="
                        + tabIndex);

                mTabViewPager.setCurrentItem(mCurrentTabIndex, true);

            }
        }
    }
    /**
     * The event id and key are the same class name, so each event is one map entry from the class
     * name to a tab or action label.
     */
    private String getUmengEventId(){
        return MyCategoryActivity.class.getSimpleName();
    }
    private String getUmengEventKey(){
        return MyCategoryActivity.class.getSimpleName();
    }
    private void doUmeng(int tabIndex){
        switch(tabIndex){
        case 0:
            doUmengEvent(getUmengEventId(),getUmengEventKey(),"my_playlist_tab");
            break;
        case 1:
            doUmengEvent(getUmengEventId(),getUmengEventKey(),"my_music_tab");
            break;
        case 2:
            doUmengEvent(getUmengEventId(),getUmengEventKey(),"my_artist_tab");
            break;
        case 3:
            doUmengEvent(getUmengEventId(),getUmengEventKey(),"my_album_tab");
           break;
        default:
            break;
        }
    }
    private void doUmengEvent(String id, String key, String value)
    {
        // When the statistics switch is off, this does nothing, so tab switching and scanning work
        // the same either way.
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            StatisticsEvent.onEvent(mContext, id, map);

        }
    }

    /**
     * Scales fixed offsets from a 1080-wide layout to the real display width, then subtracts half
     * the indicator width. Example: on a 1080 px screen with a 75 px indicator, index 2 gives 168
     * + 496 - 37.5 = 626.5, stored as 626.
     */
    private ViewGroup.LayoutParams getImageParams(RelativeLayout img, int index) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        BeanLog.v(TAG, "width:" + width + "+++index+" + index);
        ViewGroup.LayoutParams params = img.getLayoutParams();
        // index * 248 is computed in int before the float division, which is exact for the tab
        // indices 0 to 3.
        params.width = (int) (width * (168 / 1080f + index * 248 / 1080f)
                - mContext.getResources().getDimensionPixelSize(R.dimen.ark_75_px)
                * 0.5);
        return params;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus change, gained or lost, and redraws the indicator with the
        // current theme colour.
        if (null != tabIndicator) {
            BeanLog.v(TAG, "mycategory draw tabIndicator");
            ThemeColor.drawTabIndicator(mContext, tabIndicator);
        }

    }

    private void exitActionMode(){
        if(null != myPlaylistTab){
            myPlaylistTab.exitActionMode();
        }
        if(null != myMusicTab){
            myMusicTab.exitActionMode();
        }
        if(null != myAlbumTab){
            myAlbumTab.exitActionMode();
        }
        if(null != myArtistTab){
            myArtistTab.exitActionMode();
        }
    }

    /**
     * Key and values of the string preference that holds the song list sort order. A missing value
     * is read as letter sorting.
     */
    final public static String SORT_BY_LETTER = "sort_by_letter";
    final public static String SORT_BY_TIME = "sort_by_time";
    final public static String SORT_TYPE = "sort_type";

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		// The home item closes this screen. Every other item goes to the superclass, whose result
		// is returned.
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
