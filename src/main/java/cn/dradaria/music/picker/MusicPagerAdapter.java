/*
 * Supplies the three list fragments of a ViewPager: position 0 is the internal music list, 1 the
 * general music list and 2 the recordings list. Each fragment is also kept in a field of this
 * adapter.
 */
package cn.dradaria.music.picker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;

/**
 * 类描述: 通过viewpager管理fragment的adapter
 */
public class MusicPagerAdapter extends FragmentPagerAdapter {
    MusicPickerFragment musicPickerFragment = null;
    MusicPickerInternalFragment musicPickerInternalFragment = null;
    MusicPickerRecordFragment musicPickerRecordFragment = null;

    public MusicPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Creates a new fragment on every call and overwrites the matching field. FragmentPagerAdapter
     * calls getItem only when no fragment for that position is attached yet. A position outside 0
     * to 2 returns null.
     */
    @Override
    public Fragment getItem(int position) {
        ListFragment fragment = null;
        switch (position) {
            case 0:
                musicPickerInternalFragment = new MusicPickerInternalFragment();
                fragment = musicPickerInternalFragment;
                break;
            case 1:
                musicPickerFragment = new MusicPickerFragment();
                fragment = musicPickerFragment;
                break;
            case 2:
                musicPickerRecordFragment = new MusicPickerRecordFragment();
                fragment = musicPickerRecordFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Keeps positions within 0 to 2, the cases getItem handles.
        return 3;
    }

}
