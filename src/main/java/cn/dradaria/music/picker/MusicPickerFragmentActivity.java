/*
 * Runs a tabbed audio picker whose pages for internal sounds, music and recordings live in a
 * ViewPager fed by MusicPagerAdapter, while TabPagerListener moves the ZTabIndicator and colours
 * the tab titles. The launching intent's URL_VALUE picks the starting tab and the selected id,
 * which are stored in static fields and static flags on the fragment classes. The confirm button
 * then builds a MediaStore content URI from those statics and returns it to the caller. Because
 * the state is static, it outlives this activity instance and is reset on a fresh launch or on the
 * back key.
 */
package cn.dradaria.music.picker;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.ZTabIndicator;

public class MusicPickerFragmentActivity extends FragmentActivity implements View.OnClickListener {
	public static String TAG = "MusicPickerFragmentActivity";

	public static final int TAB_COUNT = 4;
	/**
	 * Read from the "music_type" extra with a default of 1; being static, the last launch's value
	 * stays visible process-wide.
	 */
	public static int mMusicType = 1;

	public static final int TAB_INDEX_TAB_1 = 0;
	public static final int TAB_INDEX_TAB_2 = 1;
	public static final int TAB_INDEX_TAB_3 = 2;
	public static final int TAB_INDEX_TAB_4 = 3;

	/**
	 * Selected audio row id, where 10000 means nothing is chosen: confirming with 10000 returns a
	 * result intent whose data is null.
	 */
	public  static   long mAudioId = 10000;
	public static boolean firstEntr = true;
	
	//isFromContactEditor is used to mark entrance of MusicPickerFragmentActivity from the contact editor
	private boolean mIsfromContactEditor = false;

	public MusicPagerAdapter mAdapter;
	private TabPagerListener mPagerListener;
	private ViewPager mViewPager;
	public ZTabIndicator mTabIndicator;
	private ImageButton mConfirmButton;
	private ImageButton mCancelButton;
	public TextView mTabInternal;
	public TextView mTabMusic;
	public TextView mTabRecord;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicpickerfragment);
		
		mTabIndicator = (ZTabIndicator) findViewById(R.id.tab);
		mTabInternal = (TextView) findViewById(R.id.tab_1);
		mTabMusic = (TextView) findViewById(R.id.tab_2);
		mTabRecord = (TextView) findViewById(R.id.tab_3);
		mTabInternal.setOnClickListener(this);
		mTabMusic.setOnClickListener(this);
		mTabRecord.setOnClickListener(this);
		mConfirmButton = (ImageButton) findViewById(R.id.nubia_dialog_activity_ok);
		mCancelButton = (ImageButton) findViewById(R.id.nubia_dialog_activity_cancel);
		mConfirmButton.setOnClickListener(mConfirmButtonClickListener);
		mCancelButton.setOnClickListener(mCancelButtonClickListener);

		mViewPager = (ViewPager) findViewById(R.id.pager);

		getFragmentManager();
		// The adapter's fragment fields can still be null before the pager creates those pages,
		// which is why every use of them below is null-checked.
		mAdapter = new MusicPagerAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(mAdapter);
		mPagerListener = new TabPagerListener();
		mViewPager.setOnPageChangeListener(mPagerListener);
		
		final Intent intent = getIntent();
		mMusicType = intent.getIntExtra("music_type", 1);
		mIsfromContactEditor = intent.getBooleanExtra("isFromContactEditor",
				false);
		if (savedInstanceState == null) {
			// A new launch starts with no selection, however the last one was closed.
			mAudioId = 10000;
			clearSelectedFlags();
		}
		// Runs after the pager and listener exist, because it drives both directly; it also runs
		// on recreation, so the tab follows the intent again.
		setLastSetting(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Leaving through the user's own action stops any preview in each page that has been
		// created and releases audio focus, so sound does not keep playing in the background.
		if (mAdapter != null) {
			if (mAdapter.musicPickerFragment != null) {
				mAdapter.musicPickerFragment.stopMusicPlaying();
				mAdapter.musicPickerFragment.abandonAudioFocus();
			}
			if ( mAdapter.musicPickerInternalFragment != null) {
				mAdapter.musicPickerInternalFragment.stopAnyPlayingRingtone();
				mAdapter.musicPickerInternalFragment.abandonAudioFocus();
			}
			if (mAdapter.musicPickerRecordFragment != null) {
				mAdapter.musicPickerRecordFragment.stopRecordPlaying();
				mAdapter.musicPickerRecordFragment.abandonAudioFocus();
			}
		}
	}

	/**
	 * Chooses the start tab and selection from URL_VALUE. For example, ".../audio/media/42" sets
	 * mAudioId to 42 and, because the URL contains "external", opens the music tab, or the record
	 * tab when RecordUtil finds a record file for that id. A URL without "external", or one ending
	 * in "/", opens the internal tab instead.
	 */
	private void setLastSetting(Intent intent) {
		firstEntr = true;
		int tab = TAB_INDEX_TAB_1;

		if (intent == null) {
			mViewPager.setCurrentItem(tab);
			// Calling the listener directly places the indicator under the tab at once, with a
			// zero offset.
			mPagerListener.onPageScrolled(tab, 0, 0);
		} else {
			String strUrl = intent.getStringExtra("URL_VALUE");
			BeanLog.i(TAG, "<============>URL is = " + strUrl);
			if (TextUtils.isEmpty(strUrl)) {
				mViewPager.setCurrentItem(tab);
				mPagerListener.onPageScrolled(tab, 0, 0);
			} else {
				// The URL names the selection, so the flags of an earlier pick go.
				clearSelectedFlags();
				// Keeps the text after the last slash; with no slash, lastIndexOf gives -1 and the
				// whole string is kept.
				String result = strUrl.substring(strUrl.lastIndexOf("/")+1);
				BeanLog.i(TAG, "result is = " + result);
				if (!TextUtils.isEmpty(result)) {
					try {
						String strKkeyId = result;
						// Non-numeric text, or a number outside int range, throws and falls back
						// to the 10000 no-selection value.
						mAudioId = Integer.valueOf(strKkeyId);
					} catch (NumberFormatException e) {
						mAudioId = 10000;
					}
					BeanLog.i(TAG, "mAudioId is = " + mAudioId);
					if (strUrl.contains("external")) {
						BeanLog.i(TAG, "url contains external");
						tab = TAB_INDEX_TAB_2;
						String path = RecordUtil.findParentPathById(getApplicationContext(),mAudioId);
						// Any id that is not a known record file, including one with no path, is
						// treated as music.
						if (path == null || !RecordUtil.isRecordFile(path)) {	
							mViewPager.setCurrentItem(tab);
							mPagerListener.onPageScrolled(tab, 0, 0);
							MusicPickerFragment.musicSelected = true;
						} else {
							tab = TAB_INDEX_TAB_3;
							mViewPager.setCurrentItem(tab);
							mPagerListener.onPageScrolled(tab, 0, 0);
							MusicPickerRecordFragment.recordSelected = true;
						}
					} else {
						BeanLog.i(TAG, "set MusicValues.TAB_INTERNAL");
						tab = TAB_INDEX_TAB_1;
						mViewPager.setCurrentItem(tab);
						mPagerListener.onPageScrolled(tab, 0, 0);
						// Only the internal branch calls onPageSelected explicitly, which colours
						// the titles and refreshes the internal page.
						mPagerListener.onPageSelected(tab);
						MusicPickerInternalFragment.internalSelected = true;
						MusicPickerInternalFragment.setFromContactEditorFlag(mIsfromContactEditor);
					}
				} else {
					BeanLog.i(TAG, "set MusicValues.TAB_INTERNAL");
					tab = TAB_INDEX_TAB_1;
					mViewPager.setCurrentItem(tab);
					mPagerListener.onPageScrolled(tab, 0, 0);
					mPagerListener.onPageSelected(tab);
					MusicPickerInternalFragment.internalSelected = true;
					MusicPickerInternalFragment.setFromContactEditorFlag(mIsfromContactEditor);
				}
			}
		}
	}

	/**
	 * The flags are static, so without this reset a pick from an earlier session would still steer
	 * the confirm button's base URI.
	 */
	private static void clearSelectedFlags() {
		MusicPickerInternalFragment.internalSelected = false;
		MusicPickerFragment.musicSelected = false;
		MusicPickerRecordFragment.recordSelected = false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		BeanLog.i(TAG, "onKeyUp");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			clearSelectedFlags();
		
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	
	/**
	 * The result is set only for MUSIC_PICK or ACTION_PICK; any other action just finishes, so the
	 * caller sees the default cancelled result.
	 */
	private View.OnClickListener mConfirmButtonClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			final Intent intent = getIntent(); 
			final String action = intent.getAction();
			if ("android.intent.action.MUSIC_PICK".equals(action)
					|| Intent.ACTION_PICK.equals(action)) {
				Uri baseUri;
				// The internal flag alone picks the internal table; the music and record pages
				// both resolve against the external table.
				if (MusicPickerInternalFragment.internalSelected) {
					baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				} else {
					baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				
				if (10000 == mAudioId) {
					setResult(RESULT_OK, new Intent().setData(null));
				} else {
					setResult(RESULT_OK, new Intent().setData(ContentUris
							.withAppendedId(baseUri, mAudioId)));
				}
				BeanLog.i(TAG,"URL : "+ContentUris.withAppendedId(baseUri, mAudioId));
			}
			finish();
		}
	};
	private View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// No setResult call here, so the caller receives RESULT_CANCELED.
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		// Each title jumps to its page and refreshes that page's fragment if the adapter has
		// created it.
		switch (v.getId()) {

		case R.id.tab_1:
			if (mViewPager != null) {
				mViewPager.setCurrentItem(TAB_INDEX_TAB_1);
			}
			if (mAdapter != null && mAdapter.musicPickerInternalFragment != null) {
				mAdapter.musicPickerInternalFragment.refresh();
			}
			break;
		case R.id.tab_2:
			if (mViewPager != null) {
				mViewPager.setCurrentItem(TAB_INDEX_TAB_2);
			}
			if (mAdapter != null && mAdapter.musicPickerFragment != null) {
				mAdapter.musicPickerFragment.refresh();
			}
			break;
		case R.id.tab_3:
			if (mViewPager != null) {
				mViewPager.setCurrentItem(TAB_INDEX_TAB_3);
			}
			if (mAdapter != null && mAdapter.musicPickerRecordFragment != null) {
				mAdapter.musicPickerRecordFragment.refresh();
			}
			break;
		default:
			break;
		}
	}
	
	final class TabPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public final void onPageScrolled(int position, float offset,
				int offsetPixels) {
			// The indicator's x is the left padding, plus half a tab width, plus the whole tabs
			// already passed, plus the fraction of the current drag.
			int linearLayoutPadding = (int) (MusicPickerFragmentActivity.this
					.getResources().getDimension(
							R.dimen.tab_linearout_space_width));// 获取页卡线性布局内容的左右padding的宽度
			int Displaywidth = getWindowManager().getDefaultDisplay().getWidth();// 当前屏幕的宽度
			Displaywidth = Displaywidth- linearLayoutPadding * 2;// 除去左右padding，就为页卡的总的宽度
			int tabWidth = Displaywidth / mAdapter.getCount();// 算出每个页卡的宽度
			// For example, with a 1080 px display, 20 px padding and a page count of 4, tabWidth
			// is 1040 / 4 = 260, and position 1 at offset 0.5 gives 20 + 130 + 260 + 130 = 540.
			float toX = linearLayoutPadding + tabWidth / 2+ position* tabWidth + tabWidth * offset;
			// 计算指示器的位置

			mTabIndicator.setStartX(toX);
			mTabIndicator.postInvalidate();// 刷新
		}

		@Override
		public final void onPageSelected(int position) {
			// The selected title turns red and the others black, then that page's fragment is
			// refreshed so its list is current.
			switch (position) {
			// 如果调到相应页卡，就为相应的标题设置颜色
			case TAB_INDEX_TAB_1:
				mTabInternal.setTextColor(getResources().getColor(
						R.color.picker_ark_color_red_light_selector));
				mTabMusic.setTextColor(getResources().getColor(
						R.color.picker_ark_color_black_text));
				mTabRecord.setTextColor(getResources().getColor(
						R.color.picker_ark_color_black_text));
				if (mAdapter != null && mAdapter.musicPickerInternalFragment != null) {
					mAdapter.musicPickerInternalFragment.refresh();
				}
				break;
			case TAB_INDEX_TAB_2:
				mTabInternal.setTextColor(getResources().getColor(
						R.color.picker_ark_color_black_text));
				mTabMusic.setTextColor(getResources().getColor(
						R.color.picker_ark_color_red_light_selector));
				mTabRecord.setTextColor(getResources().getColor(
						R.color.picker_ark_color_black_text));
				if (mAdapter != null && mAdapter.musicPickerFragment != null) {
					mAdapter.musicPickerFragment.refresh();
				}
				break;
				
			case TAB_INDEX_TAB_3:
				mTabInternal.setTextColor(getResources().getColor(
						R.color.picker_ark_color_black_text));
				mTabMusic.setTextColor(getResources().getColor(
						R.color.picker_ark_color_black_text));
				mTabRecord.setTextColor(getResources().getColor(
						R.color.picker_ark_color_red_light_selector));
				if (mAdapter != null && mAdapter.musicPickerRecordFragment != null) {
					mAdapter.musicPickerRecordFragment.refresh();
				}
				
			default:
				break;
			}
		}

		@Override
		public final void onPageScrollStateChanged(int position) {

		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so the closing animation applies to every exit, whether from
		// confirm, cancel or back.
		super.overridePendingTransition(R.anim.picker_dialog_activity_closed_anim_in,
                R.anim.picker_dialog_activity_closed_anim_out);
	}
}
