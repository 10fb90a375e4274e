/*
 * Fragment-capable base activity that hands itself to MusicUtils on create and destroy, enables up
 * navigation and makes the task bar transparent. It reports resume and pause to StatisticsEvent,
 * but sends no page start/end events. Its play-bar listener uses a flag set by setEnable, and
 * hiding uses INVISIBLE, so the bar keeps its layout space. When an action mode starts, it strips
 * long-press listeners from the action menu items and centers the menu.
 */
package cn.dradaria.music.base;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.view.ThemeColor;

public class BaseFragmentActivity extends FragmentActivity implements IPlaybarForceGoneListener{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MusicUtils.saveActivity(this);
        super.onCreate(savedInstanceState);
        // getActionBar is null when the theme has no action bar, hence the check.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayUseLogoEnabled(false);
		}

        ThemeColor.TransparentTaskBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsEvent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsEvent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The up button finishes the activity. Other items fall through to FragmentActivity, whose
        // result is returned.
        case android.R.id.home: {
            finish();
            break;
        }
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

    /**
     * Declared after the lifecycle methods but initialized with the instance. It is false from
     * construction until setEnable(true).
     */
    private boolean mIsAPlaybarForceGoneAndVisibleEnable = false;

    @Override
    public void setEnable(boolean enable) {
        mIsAPlaybarForceGoneAndVisibleEnable = enable;
    }

    @Override
    public void onForceGone() {
        if (mIsAPlaybarForceGoneAndVisibleEnable) {
            View view = findViewById(R.id.music_player_layout);
            if (view != null) {
                // INVISIBLE rather than GONE, so the view stops drawing but still occupies its
                // space and sibling views do not shift.
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onForceVisible() {
        if(mIsAPlaybarForceGoneAndVisibleEnable) {
            View view = findViewById(R.id.music_player_layout);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Disable long-press on the action mode's menu items and center the menu view
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this.getWindow().getDecorView()).getChildAt(0);
        // Uses the same class-name search through the decor view's first child. The menu view
        // stays a plain ViewGroup here, so no LinearLayout cast is made.
        final int childCount = rootView.getChildCount();
        ViewGroup actionBarContainer = null;
        ViewGroup actionMenuView = null;
        for (int i =0;i<childCount;i++){
            View child = rootView.getChildAt(i);
            if (child.getClass().getName().compareTo("com.android.internal.widget.ActionBarContainer")==0){
                actionBarContainer = (ViewGroup)child;
                final int actionBarContainerCount = actionBarContainer.getChildCount();
                for (int j=0;j<actionBarContainerCount;j++){
                    ViewGroup menuView = (ViewGroup)actionBarContainer.getChildAt(j);
                    if (menuView.getClass().getName().compareTo("android.widget.ActionMenuView")==0
                            && menuView.getVisibility()== View.VISIBLE) {
                        actionMenuView = menuView;
                        final int actionMenuViewChildCount = actionMenuView.getChildCount();
                        for (int k=0;k<actionMenuViewChildCount;k++){
                            View actionItem = actionMenuView.getChildAt(k);
                            if (actionItem.getClass().getName().compareTo("com.android.internal.view.menu.ActionMenuItemView")==0){
                                actionItem.setOnLongClickListener(null);
                            }
                        }
                    }
                }
            }
        }
        // Applies centered, wrap-content params only when a visible menu view was found; otherwise
        // the layout is untouched.
        if (actionMenuView!= null){
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            actionMenuView.setLayoutParams(lp);
        }
    }
}
