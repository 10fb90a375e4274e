/*
 * A screen with two swipeable tabs, the now-playing list and the play history, shown in a
 * ViewPager under two text tab labels and a movable line. Tab clicks and page swipes both set
 * mCurrentTabIndex and go through showCurrentTab. That method restyles the labels, resizes the
 * line and pages the ViewPager. The pager adapter creates the two fragments and keeps references
 * to them, which the action-bar clear button and exitActionMode use. A delayed handler message
 * sets up the gradient view once onCreate has finished.
 */
package cn.dradaria.music;

import android.app.ActionBar;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.base.BasePlayListFragment;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayManagerActivity extends BaseFragmentActivity {
    private static final String TAG = "PlayManagerActivity";
    /** nowplaying list index */
    public static final int NOWPLAYINGINDEX = 0;
    /** play history index */
    public static final int PLAYHISTORYINDEX = 1;
    private NowPlayingListFragment mNowPlayingFragment;
    private PlayHistoryFragment mPlayHistoryFragment;
    private ViewPager mViewPager;
    public MiniMusicPlayBar mPlayBar;
    private RelativeLayout mNowplayingLayout;
    private RelativeLayout mPlayHistoryLayout;
    private RelativeLayout mRightLayout;
    // FragmentPagerAdapter
    private FragmentPagerAdapter mAdapter;
    private ImageView mClearBtn;
    private NubiaColorView mGridentView;
    /**
     * Label that showCurrentTab resets to white before highlighting the new one; it is set to the
     * current index after every switch.
     */
    private int mLastTabIndex = PLAYHISTORYINDEX;
    /**
     * Shown tab, 0 for now playing and 1 for history; it picks the highlighted label, the line
     * width and which fragment the clear button empties.
     */
    private int mCurrentTabIndex = 0;
    private ActionBar mActionbar;
    private TextView mNowplayingTab;
    private TextView mPlayHistoryTab;
    private ImageView tabIndicator;
    /**
     * Cached in initView for onPageScrolled; getImageParams reads the display width again instead.
     */
    private int windowWidth = 0;
    private RelativeLayout leftLineImage;
    private ArrayList<View> mTabViewList;
    private ViewGroup.LayoutParams mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_manager_activity);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initActionbar();
        initView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change re-tints the line with the theme colour and re-places it for the
        // current tab.
        if (tabIndicator != null) {
            ThemeColor.drawTabIndicator(this, tabIndicator);
        }
        setTabIndicator(mCurrentTabIndex);
    }

    private void initView() {
        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        // FragmentPagerAdapter
        mAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Tab
        mNowplayingLayout = (RelativeLayout) findViewById(R.id.tab_nowplayinglist_layout);
        mPlayHistoryLayout = (RelativeLayout) findViewById(R.id.tab_playhistory_layout);
        mRightLayout = (RelativeLayout) findViewById(R.id.right_space);
        mNowplayingTab = (TextView) findViewById(R.id.tab_nowplayinglist);
        mPlayHistoryTab = (TextView) findViewById(R.id.tab_playhistory);
        tabIndicator = (ImageView) findViewById(R.id.tab);
        leftLineImage = (RelativeLayout) findViewById(R.id.left_line);
        // ViewPager
        mViewPager = (ViewPager) findViewById(R.id.download_view_pager);
        // mTabViewList is still null here, so getCount returns 0; notifyDataSetChanged below,
        // after both labels are added, makes the pager see two pages.
        mViewPager.setAdapter(mAdapter);
        // Add Tab View to ArrayList
        mTabViewList = new ArrayList<View>();
        mTabViewList.add(mNowplayingTab);
        mTabViewList.add(mPlayHistoryTab);

        mAdapter.notifyDataSetChanged();

        mNowplayingLayout.setOnClickListener(new TabClickListener(0));
        mPlayHistoryLayout.setOnClickListener(new TabClickListener(1));
        // The spare area to the right of the labels also opens the history tab.
        mRightLayout.setOnClickListener(new TabClickListener(1));

        mViewPager.setOnPageChangeListener(mPagerChangeListener);

        // play bar
        mPlayBar = (MiniMusicPlayBar) findViewById(R.id.music_player_layout);
        // graident view
        mGridentView = (NubiaColorView) findViewById(R.id.graident_view);
        // A zero-delay message still runs on a later pass of the main loop, after onCreate has
        // returned.
        Message message = mThemeHandler.obtainMessage();
        message.what = 0;
        mThemeHandler.sendMessageDelayed(message, 0);
        
        if (tabIndicator != null) {
            ThemeColor.drawTabIndicator(getApplicationContext(), tabIndicator);
        }
        
        // mCurrentTabIndex is still 0 here, so the screen opens on the now-playing list.
        mViewPager.setCurrentItem(mCurrentTabIndex, true);

    }

    private void initActionbar() {
        mActionbar = getActionBar();

        mActionbar.setTitle(R.string.play_manager);

        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setDisplayUseLogoEnabled(false);
        mActionbar.setIcon(R.drawable.ic_null_icon);
        mActionbar.setBackgroundDrawable(null);

        mActionbar.setCustomView(R.layout.playmanager_clear_menu);

        mClearBtn = (ImageView) (mActionbar.getCustomView().findViewById(R.id.playmanager_clear_menu));

        mClearBtn.setOnClickListener(mClearClick);

    }

    /**
     * Sets the line width for the given tab and gives the selected label the light text style and
     * the other label the plain one.
     */
    private void setTabIndicator(int index) {
        mParams = getImageParams(leftLineImage, index);
        leftLineImage.setLayoutParams(mParams);
        for (int i = 0; i < mTabViewList.size(); i++) {
            if (i == index) {
                ((TextView) mTabViewList.get(i)).setTextAppearance(this, R.style.ArkLightWhiteBigTextStyle);
            } else {
                ((TextView) mTabViewList.get(i)).setTextAppearance(this, R.style.ArkWhiteBigTextStyle);
            }
        }
    }

    private ViewGroup.LayoutParams getImageParams(RelativeLayout line_layout, int index) {
        // Example on a 1080 px wide display, taking ark_75_px as 75 px: index 0 gives 1080 *
        // 0.3259 = 352, minus 37.5, truncated to 314; index 1 gives 1080 * 0.6731 = 727, minus
        // 37.5, truncated to 689.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = line_layout.getLayoutParams();
        // line width as a fraction of the screen width, moved by one tab per index
        params.width = (int) (width * (0.32592592F + index * 375.0F / 1080.0F)
                - getResources().getDimensionPixelSize(R.dimen.ark_75_px) * 0.5);
        BeanLog.v(TAG, "width:" + width + "+++index+" + index + " " + params.width);
        return params;
    }

    /**
     * Message 0 sets mStep to 255, applies the current theme colour index and effect type 1, then
     * redraws the view; other message codes are ignored.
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

    /**
     * A fragment field stays null until the adapter has created that page, and then the click does
     * nothing.
     */
    private View.OnClickListener mClearClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (mCurrentTabIndex) {
            case NOWPLAYINGINDEX:
                if (mNowPlayingFragment != null) {
                    mNowPlayingFragment.removeAllTracks();
                }
                break;

            case PLAYHISTORYINDEX:
                if (mPlayHistoryFragment != null) {
                    mPlayHistoryFragment.clearHistory();
                }
                break;
            default:
                break;

            }

        }
    };

    /**
     * Called on every real tab change, so neither list is left in action mode after the user
     * leaves it.
     */
    public void exitActionMode() {
        if (mNowPlayingFragment != null) {
            mNowPlayingFragment.exitActionMode();
        }

        if (mPlayHistoryFragment != null) {
            mPlayHistoryFragment.exitActionMode();
        }
    }

    // OnPageChange listener
    private ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Gives a smooth line width while a page is dragged. Example with a 1080 px display,
            // ark_750_px as 750 and ark_75_px as 75: the margin is 165 and the offset 375.
            // Position 0 at rest gives 165 + 187.5 = 352.5, minus 37.5 = 315. Halfway to page 1 it
            // gives 165 + 375 - 37.5 = 502.
            int line_width = getResources().getDimensionPixelOffset(R.dimen.ark_750_px);
            // Integer division splits the line's width evenly between the pages.
            int offset = line_width / mAdapter.getCount();
            float dest = (windowWidth - line_width) / 2 + offset * (position + positionOffset + 0.5f);

            ViewGroup.LayoutParams params = leftLineImage.getLayoutParams();
            params.width = (int) (dest - (getResources().getDimensionPixelSize(R.dimen.ark_75_px) * 0.5));
            leftLineImage.setLayoutParams(params);
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the tab already shown keeps any open action mode.
            if (mCurrentTabIndex != position) {
                exitActionMode();
            }
            mCurrentTabIndex = position;
            showCurrentTab(mCurrentTabIndex);
            // Updated after showCurrentTab, which still needs the previous index to reset that
            // label.
            mLastTabIndex = mCurrentTabIndex;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    /**
     * Both callers set mCurrentTabIndex to index first. When the ViewPager is already on that
     * page, setCurrentItem fires no new onPageSelected, so the two paths do not loop.
     */
    private void showCurrentTab(int index) {
        ((TextView) mTabViewList.get(mLastTabIndex)).setTextColor(getResources().getColor(R.color.ark_color_white_text));
        ((TextView) mTabViewList.get(index)).setTextColor(getResources().getColor(R.color.ark_color_red_light_selector));
        setTabIndicator(index);
        mViewPager.setCurrentItem(mCurrentTabIndex, true);
    }

    // Tab Click Listener
    private final class TabClickListener implements View.OnClickListener {

        private int tabIndex = 0;

        public TabClickListener(int index) {
            this.tabIndex = index;
        }

        @Override
        public final void onClick(View v) {
            // Clicking tab 1 while on tab 0: exitActionMode runs and the index becomes 1.
            // showCurrentTab pages to 1, which calls onPageSelected(1). There the index already
            // matches, so only the restyling repeats.
            if (mCurrentTabIndex != tabIndex) {
                exitActionMode();
            }
            mCurrentTabIndex = tabIndex;
            showCurrentTab(mCurrentTabIndex);
            mLastTabIndex = tabIndex;
        }
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action-bar home button closes the screen.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation for the screen underneath; this one slides out to the right.
        overridePendingTransition(0, R.anim.anim_exit_right_out);
    }

    /**
     * Both the event id and the key are the simple class name, "PlayManagerActivity".
     */
    private String getUmengEventId() {
        return PlayManagerActivity.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return PlayManagerActivity.class.getSimpleName();
    }

    /**
     * Maps the tab index to the reported value; any other index reports nothing.
     */
    private void doUmeng(int index) {
        switch (index) {
        case NOWPLAYINGINDEX:
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "playing_list_tab");
            break;
        case PLAYHISTORYINDEX:
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "play_history_tab");
            break;
        default:
            break;
        }
    }

    private void doUmengEvent(String id, String key, String value) {
        // Nothing is sent unless UMENG_OPEN is set. Each event carries a one-entry map of key to
        // value.
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            StatisticsEvent.onEvent(this, id, map);
        }
    }

    // FragmentPagerAdapter
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only for a position that has no fragment in the fragment
         * manager yet. The fragment fields and the tab analytics event are set only here. An index
         * other than 0 or 1 returns null.
         */
        @Override
        public final Fragment getItem(int index) {
            BeanLog.d(TAG, "MyFragmentPagerAdapter getItem() index: " + index);
            BasePlayListFragment fragment = null;
            switch (index) {
            case NOWPLAYINGINDEX: {
                doUmeng(index);
                mNowPlayingFragment = new NowPlayingListFragment();
                fragment = mNowPlayingFragment;
            }
                break;
            case PLAYHISTORYINDEX: {
                doUmeng(index);
                mPlayHistoryFragment = new PlayHistoryFragment();
                fragment = mPlayHistoryFragment;
            }
                break;
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            // Zero until initView fills the label list, then one page per tab label.
            return mTabViewList != null ? mTabViewList.size() : 0;
        }
    }

}
