/*
 * Shows one artist area as three swipeable tabs, each a SortArtistFragment whose key is the
 * "AreaType" extra plus a suffix of M, F or B. Tab clicks and page swipes both go through
 * changeCurrentTab, which moves a bar under the tab row and highlights the selected tab's text.
 * Only clicks on a different tab log a statistics event and move the pager. mCurrentTabIndex is
 * static, so it is shared by every instance of this activity and keeps the last tab between
 * visits. A handler message posted from onCreate sets up the gradient header's theme colour.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import java.util.ArrayList;
import java.util.HashMap;

public class ArtistCategoryActivity extends BaseFragmentActivity {
	
    private final static String TAG = "ArtistCategoryActivity";

	/**
	 * Static, so every instance reads and writes the same value; it starts at 1, so the first
	 * visit opens the middle ("F") page, and later visits open whichever tab was last selected.
	 */
	public static int mCurrentTabIndex = 1;
	//ViewPager
	private ViewPager mTabViewPager;
	private FragmentPagerAdapter mAdapter = null;
	private ImageView tabIndicator = null;
	private LinearLayout mTabLayout;
	private RelativeLayout leftLineImage;

	private SortArtistFragment mMaleTab = null;
	private SortArtistFragment mFemaleTab = null;
	private SortArtistFragment mBandcombinTab = null;
	
	public MiniMusicPlayBar mPlayBar = null;
	
	private TextView mTextTab1;
	private TextView mTextTab2;
	private TextView mTextTab3;
	
	private LinearLayout mLayoutTab1;
	private LinearLayout mLayoutTab2;
	private LinearLayout mLayoutTab3;
	
	private ArrayList<View> mTabViewList;
	
	/**
	 * Read from the "AreaType" extra; TabPagerAdapter appends "M", "F" or "B" to it to build each
	 * page's fragment key.
	 */
	private String AreaPrefix;
	
	private String mTitle;
	
	private ViewGroup.LayoutParams mParams;
	
	private ActionBar mActionbar;
	
	private NubiaColorView mGridentView;
	
	private Context mContext; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//初始化界面
		setContentView(R.layout.artist_category_activity);
	
		Intent intent = getIntent();
		AreaPrefix = intent.getStringExtra("AreaType");
		mTitle = intent.getStringExtra("Title");	
		mContext = this;
		initView();
		
		initActionbar();
		setTitle(mTitle);
		
		// A what=0 message with zero delay is queued on the main looper, so the theme setup in
		// mThemeHandler runs after onCreate has returned.
		Message msg = mThemeHandler.obtainMessage();
		msg.what = 0;
		mThemeHandler.sendMessageDelayed(msg, 0);
	}
	
	private void initActionbar() {
		mActionbar = getActionBar();
		mActionbar.setDisplayShowCustomEnabled(true);
		mActionbar.setBackgroundDrawable(null);
		mActionbar.setDisplayShowHomeEnabled(false);
		
	}

	/**
	 * 初始化View布局 / Init View Layout
	 */
	private void initView() {
		
		mGridentView = (NubiaColorView)findViewById(R.id.graident_view);

		mTabLayout = (LinearLayout) findViewById(R.id.tab_text_layout);
		leftLineImage = (RelativeLayout) findViewById(R.id.left_line);

		tabIndicator = (ImageView) findViewById(R.id.tab);
		mTabViewPager = (ViewPager) findViewById(R.id.online_view_pager);
		mAdapter = new TabPagerAdapter(getSupportFragmentManager());
		mTabViewPager.setAdapter(mAdapter);
		// With three pages, a limit of 3 keeps every page alive, so swiping never tears down a
		// page the adapter has already built.
		mTabViewPager.setOffscreenPageLimit(3);
		mPlayBar = (MiniMusicPlayBar)findViewById(R.id.music_player_layout);
		
		mTextTab1 = (TextView)findViewById(R.id.tab1);
		mTextTab2 = (TextView)findViewById(R.id.tab2);
		mTextTab3 = (TextView)findViewById(R.id.tab3);
		
		mLayoutTab1 = (LinearLayout)findViewById(R.id.tab1_layout);
		mLayoutTab2 = (LinearLayout)findViewById(R.id.tab2_layout);
		mLayoutTab3 = (LinearLayout)findViewById(R.id.tab3_layout);
		
		mTabViewList = new ArrayList<View>();
		mTabViewList.add(mTextTab1);
		mTabViewList.add(mTextTab2);
		mTabViewList.add(mTextTab3);
		
		mLayoutTab1.setOnClickListener(new TabClickListener(0));
		mLayoutTab2.setOnClickListener(new TabClickListener(1));
		mLayoutTab3.setOnClickListener(new TabClickListener(2));
		
		// In onCreate the tab row has not been laid out, so its measured width is 0 and this bar
		// width is provisional; onWindowFocusChanged sets it again once the row has been measured.
		setTabIndicator(mCurrentTabIndex);
		
		mTabViewPager.setCurrentItem(mCurrentTabIndex, true);
		mTabViewPager.setOnPageChangeListener(mTabPagerChangeListener);
		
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
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setTabIndicator(int index) {
		
		// The bar's right end targets the centre of the chosen tab: 1/6, 1/2 or 5/6 of the row.
		// With a 1080 px row, index 2 gives 0.833 * 1080 ≈ 900 px before the half-width offset in
		// getImageParams.
		mParams = getImageParams(leftLineImage, (float) (0.167 + 0.333 * index));
		leftLineImage.setLayoutParams(mParams);
		
		for (int i = 0; i < mTabViewList.size(); i++) {
			if (i == index) {
				((TextView) mTabViewList.get(i)).setTextAppearance(this,R.style.ArkLightWhiteBigTextStyle);
			} else {
				((TextView) mTabViewList.get(i)).setTextAppearance(this,R.style.ArkWhiteBigTextStyle);
			}
		}
	}

	private final class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int i) {
			tabIndex = i;
		}

		@Override
		public final void onClick(View v) {
			changeCurrentTab(tabIndex);
		}
	}

	/**
	 * 改变当前选项卡，并且切换ViewPager
	 * 
	 * @param index
	 *            选项卡的索引
	 */
	private void changeCurrentTab(int index) {
		// The indicator is always redrawn, even when the index has not changed, so this is also
		// how onPageSelected refreshes the highlight after a swipe.
		BeanLog.d(TAG, "changeCurrentTab() index=" + index);
		setTabIndicator(index);

		// 如果当前有选中改变就继续，否则什么都不做
		if (mCurrentTabIndex != index) {
			
			//statistical
			doUmeng(index);
			
			// 设置当前选中的选项卡索引
			mCurrentTabIndex = index;
			BeanLog.d(TAG, "mTabViewPager.setCurrentItem index=" + index);
			// Set the viewpager's current item.
			mTabViewPager.setCurrentItem(mCurrentTabIndex, true);
		}
	}
	
	private ViewGroup.LayoutParams getImageParams(RelativeLayout view, float progress) {

		int tabWidth = mTabLayout.getMeasuredWidth();
		BeanLog.v(TAG, "width:" + mTabLayout.getLayoutParams().width + "," + tabWidth);

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Subtracting half of the ark_75_px dimension ends the bar half that width before the tab
		// centre. For example, 540 px at index 1 with a 75 px dimension gives 540 - 37.5, cast to
		// 502.
		lp.width = (int) (tabWidth * progress - getResources().getDimensionPixelSize(R.dimen.ark_75_px) * 0.5);
		return lp;
	}

	private final class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			BeanLog.d(TAG, "MyFragmentPagerAdapter getItem index=" + position);
			Fragment fragment = null;
			// Any position outside 0 to 2 returns null, but getCount limits the pager to those
			// three positions. Each case also stores the fragment in its field.
			switch (position) {
			case 0:
				mMaleTab = SortArtistFragment.newInstance(ArtistCategoryActivity.this,AreaPrefix+"M");
				fragment = mMaleTab;
				break;
			case 1:
				mFemaleTab = SortArtistFragment.newInstance(ArtistCategoryActivity.this,AreaPrefix+"F");
				fragment = mFemaleTab;
				break;
			case 2:
				mBandcombinTab = SortArtistFragment.newInstance(ArtistCategoryActivity.this,AreaPrefix+"B");
				fragment = mBandcombinTab;
				break;
			}
			return fragment;
		}

		@Override
		public final int getCount() {
			return 3;
		}
	}
	
	private ViewPager.OnPageChangeListener mTabPagerChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
            // Tracks the drag continuously. With a 1080 px row, duration is 360 (integer
            // division). Page 0 at offset 0.5 gives 180 + 0 + 180 = 360, which is halfway between
            // the first two tab centres.
            int duration = mTabLayout.getMeasuredWidth() / mAdapter.getCount();  
            float postion = duration / 2 + (position * duration + duration * positionOffset);  
             
            ViewGroup.LayoutParams layoutParams = leftLineImage.getLayoutParams();  
            layoutParams.width = (int) (postion - getResources().getDimensionPixelSize(R.dimen.ark_75_px) * 0.5);
            leftLineImage.setLayoutParams(layoutParams);  
            
		}

		@Override
		public void onPageSelected(int position) {
			BeanLog.d(TAG, "onPageSelected page = " + position);
			// The static index is set before changeCurrentTab, so the index check there fails for
			// swipes. A swipe only redraws the tabs: it logs no event and does not call
			// setCurrentItem again.
			mCurrentTabIndex = position;
			changeCurrentTab(position);
		}
	};
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		
		if(tabIndicator!=null){
			ThemeColor.drawTabIndicator(mContext,tabIndicator);
		}
		
		// The window has now been laid out, so the measured tab-row width is real and the bar is
		// sized correctly for the current tab.
		setTabIndicator(mCurrentTabIndex);
    }
	
	/**
	 * The event id and key are both the class's simple name; only the value differs per tab.
	 * Indexes outside 0 to 2 log nothing.
	 */
	private void doUmeng(int pos){
		switch (pos) {
		case 0:
				doUmengEvent(getUmengEventId(),getUmengEventKey(),"male_tab");
			break;
		case 1:
				doUmengEvent(getUmengEventId(),getUmengEventKey(),"female_tab");
			break;
		case 2:
				doUmengEvent(getUmengEventId(),getUmengEventKey(),"group_table");
			break;
		}	
	}
	
	private String getUmengEventId() {
		return ArtistCategoryActivity.class.getSimpleName();
	}

	private String getUmengEventKey() {
		return ArtistCategoryActivity.class.getSimpleName();
	}
	
	private void doUmengEvent(String id,String key,String value){
    	// Events go out only while StatisticsEvent.UMENG_OPEN is set; each one sends a
    	// single-entry map of key to value.
    	if(StatisticsEvent.UMENG_OPEN){
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put(key, value);
    		StatisticsEvent.onEvent(this, id, map);
    	}
    }
	
	private final Handler mThemeHandler = new Handler() {

		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:  
				// Sets the gradient view's step, colour index and effect type first, then calls
				// invalidate so it redraws with the current ThemeColor.iColorTheme.
				mGridentView.mStep  = 0xff;
				mGridentView.setColorIndex(ThemeColor.iColorTheme);
				mGridentView.setEffectType(1);
				mGridentView.invalidate();
				break; 
			}
			
		}
		
	};
	
}
