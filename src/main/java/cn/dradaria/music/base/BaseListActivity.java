/*
 * List-screen base activity with the same MusicUtils registration, transparent task bar,
 * statistics page tracking, play-bar hide/show and action-mode menu handling as the other base
 * activities. When isHasMoreMenu returns true, onCreate also installs a custom action-bar view
 * whose more button opens a popup menu. Its title and logo views are exposed as protected fields.
 * The popup also opens when a menu panel other than the action bar's is requested, and
 * onMenuOpened always returns false.
 */
package cn.dradaria.music.base;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.view.ScrollForeverTextView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaMorePopup;

public class BaseListActivity extends ListActivity implements IPlaybarForceGoneListener {
    /**
     * Stays false until setEnable(true), so onForceGone and onForceVisible do nothing by default.
     */
    private boolean mIsAPlaybarForceGoneAndVisibleEnable = false;
    /**
     * Set only by configActionbar, and it stays null when isHasMoreMenu is false.
     * setMoreButtonClick and onMenuOpened both check for that.
     */
    private ImageView mMoreButton;
    /**
     * Created in configActionbar right after the more button gets mButtonClick. That listener uses
     * this field without a null check, which works because no click can arrive before
     * configActionbar finishes.
     */
    protected NubiaMorePopup mPopupMenu;
	/**
	 * The title and logo views come from the custom action-bar view, and all stay null unless
	 * configActionbar ran.
	 */
	protected ScrollForeverTextView mTitle = null;
	protected RelativeLayout mXiamiLayout = null;
    protected ImageView mXiamiLogo = null;
    protected TextView mXiamiMusic = null;

    /**
     * Does nothing on its own, and nothing in this class hands it to the popup. The field is
     * protected, so subclasses can replace it.
     */
    protected NubiaMorePopup.OnClickListener mPopListener = new NubiaMorePopup.OnClickListener() {

        @Override
        public void onClick(int itemId) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MusicUtils.saveActivity(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            // isHasMoreMenu runs inside onCreate, before a subclass's own code after its
            // super.onCreate call. An override must not depend on fields that code sets.
            if (isHasMoreMenu()) {
                configActionbar();
            }
        }

        ThemeColor.TransparentTaskBar(this);
    }

    /**
     * getActionBar is not null-checked here, so the method needs an action bar; onCreate only
     * calls it after its own check. The ids below must exist in local_menu_more, or the lookups
     * return null and later calls on them throw.
     */
    protected void configActionbar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.local_menu_more);
        mMoreButton = (ImageView) actionBar.getCustomView().findViewById(R.id.more_menu);
        mMoreButton.setOnClickListener(mButtonClick);
        mPopupMenu = new NubiaMorePopup(this);
		mTitle = (ScrollForeverTextView) actionBar.getCustomView().findViewById(R.id.title_name);
		mXiamiLayout = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.xiami_logo_layout);
        mXiamiLogo = (ImageView) actionBar.getCustomView().findViewById(R.id.xiami_logo);
        mXiamiMusic = (TextView) actionBar.getCustomView().findViewById(R.id.xiami_music);
    }

    /**
     * Does nothing when there is no more button. Disabling also swaps to the unpressed icon, and
     * enabling restores the normal one.
     */
    protected void setMoreButtonClick(boolean clickable) {
        if (mMoreButton != null) {
            mMoreButton.setClickable(clickable);
            mMoreButton.setEnabled(clickable);
            if (clickable) {
                mMoreButton.setImageResource(R.drawable.more_menu_icon_svg);
            } else {
                mMoreButton.setImageResource(R.drawable.local_menu_unpressed);
            }
        }
    }

    protected boolean isHasMoreMenu() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsEvent.onPageStart(BaseListActivity.this.getClass().toString());
        StatisticsEvent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsEvent.onPageEnd(BaseListActivity.this.getClass().toString());
        StatisticsEvent.onPause(this);

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (Window.FEATURE_ACTION_BAR != featureId) {
            if (mPopupMenu != null && mMoreButton != null) {
                mPopupMenu.setAnchorView(mMoreButton);
                mPopupMenu.show(this);
            }
            return false;
        }
        return false;
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when configActionbar
     * attaches it.
     */
    private View.OnClickListener mButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mPopupMenu.setAnchorView(view);
            mPopupMenu.show(BaseListActivity.this);
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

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
    public void setEnable(boolean enable) {
        mIsAPlaybarForceGoneAndVisibleEnable = enable;
    }

    @Override
    public void onForceGone() {
        if (mIsAPlaybarForceGoneAndVisibleEnable) {
            View view = findViewById(R.id.music_player_layout);
            if (view != null) {
                // GONE removes the bar from layout entirely, unlike the fragment base activity,
                // which uses INVISIBLE.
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
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Disable long-press on the action mode's menu items and center the menu view
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this.getWindow().getDecorView()).getChildAt(0);
        // rootView is the decor view's first child. Its direct children are matched by class name
        // against the framework's internal action bar container.
        final int childCount = rootView.getChildCount();
        ViewGroup actionBarContainer = null;
        LinearLayout actionMenuView = null;
        for (int i = 0; i < childCount; i++) {
            View child = rootView.getChildAt(i);
            if (child.getClass().getName().compareTo("com.android.internal.widget.ActionBarContainer") == 0) {
                actionBarContainer = (ViewGroup) child;
                final int actionBarContainerCount = actionBarContainer.getChildCount();
                for (int j = 0; j < actionBarContainerCount; j++) {
                    ViewGroup menuView = (ViewGroup) actionBarContainer.getChildAt(j);
                    if (menuView.getClass().getName().compareTo("android.widget.ActionMenuView") == 0
                            && menuView.getVisibility() == View.VISIBLE) {
                        // The matched view is cast to LinearLayout; android.widget.ActionMenuView
                        // extends it. If several visible menu views match, the last one wins.
                        actionMenuView = (LinearLayout) menuView;
                        final int actionMenuViewChildCount = actionMenuView.getChildCount();
                        for (int k = 0; k < actionMenuViewChildCount; k++) {
                            View actionItem = actionMenuView.getChildAt(k);
                            if (actionItem.getClass().getName()
                                    .compareTo("com.android.internal.view.menu.ActionMenuItemView") == 0) {
                                actionItem.setOnLongClickListener(null);
                            }
                        }
                    }
                }
            }
        }
        // Centered, wrap-content params replace the existing ones only when a visible menu view
        // was found.
        if (actionMenuView != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            actionMenuView.setLayoutParams(lp);
        }
    }
}
