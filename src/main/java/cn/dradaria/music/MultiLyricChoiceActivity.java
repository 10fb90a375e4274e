/*
 * Lets the user page through up to ten candidate lyrics and pick one. onCreate reads the "urls"
 * list and the current song name from the intent, caps the page count, wires the pager and both
 * buttons, then initView builds one MultiChoiceLyricFragment and one indicator dot per entry. The
 * adapter serves those prebuilt fragments. Page changes move the highlighted dot. Confirming asks
 * the visible fragment to save its lyric and returns the file path with result code 1.
 */
package cn.dradaria.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.view.EnableChildScrollViewPager;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import java.util.ArrayList;

public class MultiLyricChoiceActivity extends BaseFragmentActivity {
    private EnableChildScrollViewPager mMultiLyricPager;
    private LinearLayout mPointViewLayout;
    private ImageView mOk;
    private ImageView mCancel;

    private String mCurrentPlaySongname;

    LyricPagerAdapter mFragmentPageAdaper;
    private ArrayList<ImageView> mPointViews = new ArrayList<ImageView>();
    private ArrayList<MultiChoiceLyricFragment> mLyricFragments = new ArrayList<MultiChoiceLyricFragment>();
    private ArrayList<String> mLyricUrls = new ArrayList<String>();

    private int mSize = 0;
    /**
     * Index of the visible page; the OK button saves the fragment at this index.
     */
    private int mCurrentIndex = 0;// 当前页面

    /**
     * The dot highlighted before the latest page change, so showCurrent can unhighlight it.
     */
    private int mOldImgIndex = 0;// 原来原点的位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_lyric_choice);
        Bundle bundle = getIntent().getExtras();
        mLyricUrls = bundle.getStringArrayList("urls");
        mCurrentPlaySongname = bundle.getString("currentSong");
        // Only the first ten entries get pages: with 14 urls, mSize is 10 and the rest are
        // ignored.
        if (mLyricUrls.size() > 10) {
            mSize = 10;
        } else {
            mSize = mLyricUrls.size();
        }
        ThemeColor.TransparentTaskBar(this);
        mMultiLyricPager = (EnableChildScrollViewPager)findViewById(R.id.multi_lyric_viewpager);
        mPointViewLayout = (LinearLayout)findViewById(R.id.point_layout);
        mFragmentPageAdaper = new LyricPagerAdapter(getSupportFragmentManager());
        mMultiLyricPager.setAdapter(mFragmentPageAdaper);
        mMultiLyricPager.setOnPageChangeListener(mPageChangeListener);

        mOk = (ImageView)findViewById(R.id.multi_lyric_choose);
        mCancel = (ImageView)findViewById(R.id.multi_lyric_cancel);
        mOk.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // lyricPath is null when that page has no downloaded text or its save failed.
                String lyricPath = mLyricFragments.get(mCurrentIndex).setSongPath();
                Intent intent = new Intent();
                intent.putExtra("path", lyricPath);
                // Result code 1 equals RESULT_FIRST_USER, separating a choice from
                // RESULT_CANCELED.
                setResult(1, intent);
                finish();
            }
        });
        mCancel.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // RESULT_CANCELED tells the caller that no lyric was chosen.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mGraindView = (NubiaColorView)findViewById(R.id.graident_view_main);
        mGraindView.setColorIndex(ThemeColor.iColorTheme);
        mGraindView.setEffectType(1);
        mGraindView.mStep = 0xff;
        mGraindView.invalidate();
        initView();
    }

    private NubiaColorView mGraindView;

    /**
     * Each entry must look like "song-artist-rest", split at its first two hyphens:
     * "Rain-Singer-abc" gives "Rain", "Singer", "abc". With fewer than two hyphens, substring
     * throws.
     */
    public void initView() {
        for (int i = 0; i < mSize; i++) {
            String tempUrlName = mLyricUrls.get(i);
            int mart1 = tempUrlName.indexOf("-");
            int mart2 = tempUrlName.indexOf("-", mart1 + 1);
            String songName = tempUrlName.substring(0, tempUrlName.indexOf("-"));
            String artistName = tempUrlName.substring(mart1 + 1, mart2);
            String url = tempUrlName.substring(mart2 + 1, tempUrlName.length());
            MultiChoiceLyricFragment testFragment = MultiChoiceLyricFragment.newInstance(songName,
                    url, artistName, mCurrentPlaySongname);
            mLyricFragments.add(testFragment);
            ImageView mImageView = new ImageView(this);
            // Only the dot for the starting page, index 0, is drawn as current.
            if (i == mCurrentIndex) {
                mImageView.setImageResource(R.drawable.ark_common_ztemt_page_now);
            } else {
                mImageView.setImageResource(R.drawable.ark_common_ztemt_page);
            }
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            mLayoutParams.leftMargin = getResources().getDimensionPixelSize(
                    R.dimen.ark_online_category_page_indicator_margin);
            mLayoutParams.rightMargin = getResources().getDimensionPixelSize(
                    R.dimen.ark_online_category_page_indicator_margin);
            mImageView.setLayoutParams(mLayoutParams);
            mPointViews.add(mImageView);
            mPointViewLayout.addView(mImageView);
        }

    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            // The old index is updated only after showCurrent, which needs the previous value to
            // clear the old dot.
            mCurrentIndex = arg0;
            showCurrent();
            mOldImgIndex = mCurrentIndex;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void showCurrent() {
        // Both indexes are checked against the dot list before swapping images.
        if (mOldImgIndex < mPointViews.size() && mCurrentIndex < mPointViews.size()) {
            ImageView oldImageView = mPointViews.get(mOldImgIndex);
            oldImageView.setImageResource(R.drawable.ark_common_ztemt_page);
            ImageView currentImageView = mPointViews.get(mCurrentIndex);
            currentImageView.setImageResource(R.drawable.ark_common_ztemt_page_now);
            // Re-selects the page the pager has just moved to, with smooth scrolling.
            mMultiLyricPager.setCurrentItem(mCurrentIndex, true);

        }

    }

    private final class LyricPagerAdapter extends FragmentPagerAdapter {

        public LyricPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return mLyricFragments.get(arg0);
        }

        /**
         * Uses the capped count, matching the number of fragments built in initView.
         */
        @Override
        public int getCount() {
            return mSize;
        }

    }

}
