/*
 * Base activity that passes itself to MusicUtils.saveActivity on create and to removeActivity on
 * destroy. It enables up navigation on the action bar, makes the task bar transparent, and reports
 * page start/end and resume/pause to StatisticsEvent. As a play-bar listener, it hides or shows
 * the music_player_layout view only while setEnable has turned its flag on. When an action mode
 * starts, it finds the visible action-mode menu, strips long-press handlers from its items and
 * centers it.
 */
package cn.dradaria.music.base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.view.ThemeColor;

public class BaseActivity extends Activity implements IPlaybarForceGoneListener {
    /**
     * Starts false, so the play bar is left alone until setEnable(true) is called.
     */
    private boolean mIsAPlaybarForceGoneAndVisibleEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with removeActivity in onDestroy, so a subclass overriding either method must
        // call super to keep the pair intact.
        MusicUtils.saveActivity(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        ThemeColor.TransparentTaskBar(this);
    }

    /**
     * Nothing in this class reads this value; it returns false unless a subclass overrides it.
     */
    protected boolean isHasMoreMenu() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getClass() gives the runtime subclass, so each screen is tracked under its own name.
        // onPause ends a page with the same name.
        StatisticsEvent.onPageStart(BaseActivity.this.getClass().toString());
        StatisticsEvent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsEvent.onPageEnd(BaseActivity.this.getClass().toString());
        StatisticsEvent.onPause(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The up button enabled in onCreate just finishes this screen. Every other item goes to
        // the framework's handling, and its result is returned.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        MusicUtils.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onForceGone() {
        // Layouts without the play bar make findViewById return null, so the call then does
        // nothing.
        if (mIsAPlaybarForceGoneAndVisibleEnable) {
            View view = findViewById(R.id.music_player_layout);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onForceVisible() {
        if (mIsAPlaybarForceGoneAndVisibleEnable) {
            View view = findViewById(R.id.music_player_layout);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setEnable(boolean enable) {
        mIsAPlaybarForceGoneAndVisibleEnable = enable;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Disable long-press on the action mode's menu items and center the menu view
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this.getWindow().getDecorView()).getChildAt(0);
        // rootView is the decor view's first child. The search looks one level below it for the
        // framework's internal action bar container, matching by class name because that class is
        // not public API.
        final int childCount = rootView.getChildCount();
        ViewGroup actionBarContainer = null;
        LinearLayout actionMenuView = null;
        for (int i =0;i<childCount;i++){
            View child = rootView.getChildAt(i);
            if (child.getClass().getName().compareTo("com.android.internal.widget.ActionBarContainer")==0){
                actionBarContainer = (ViewGroup)child;
                final int actionBarContainerCount = actionBarContainer.getChildCount();
                for (int j=0;j<actionBarContainerCount;j++){
                    ViewGroup menuView = (ViewGroup)actionBarContainer.getChildAt(j);
                    // Only a visible action menu view is taken. If more than one matches, the last
                    // one found is the one re-laid out below.
                    if (menuView.getClass().getName().compareTo("android.widget.ActionMenuView")==0
                            && menuView.getVisibility()== View.VISIBLE) {
                        actionMenuView = (LinearLayout)menuView;
                        final int actionMenuViewChildCount = actionMenuView.getChildCount();
                        for (int k=0;k<actionMenuViewChildCount;k++){
                            View actionItem = actionMenuView.getChildAt(k);
                            if (actionItem.getClass().getName().compareTo("com.android.internal.view.menu.ActionMenuItemView")==0){
                                // Removing the long-click listener makes the item ignore long
                                // presses.
                                actionItem.setOnLongClickListener(null);
                            }
                        }
                    }
                }
            }
        }
        // If no visible menu view was found, nothing changes. Otherwise its layout params are
        // replaced by wrap-content size with centered gravity, which drops any margins it had.
        if (actionMenuView!= null){
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            actionMenuView.setLayoutParams(lp);
        }
    }
}
