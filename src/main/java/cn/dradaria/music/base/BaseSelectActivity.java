/*
 * Abstract base for music selection screens that use one shared layout with cancel, select-all and
 * confirm controls. onCreate inflates the layout, makes the task bar transparent and calls
 * initView, which finds the views, points all three controls at this activity's onClick and queues
 * a theme-color message to the handler. onClick finishes on cancel and hands select-all and
 * confirm to the subclass's allSelectOption and confirmOption. Subclasses show progress through
 * setSelectTitle and setAllSelectIcon. The activity is registered with MusicUtils in onCreate and
 * removed in onDestroy.
 */
package cn.dradaria.music.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.MusicScanProgress;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaSelectAll;

public abstract class BaseSelectActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "BaseSelectActivity";
    private LinearLayout mConfirmLayout;
    protected NubiaSelectAll mSelectAllImg;
    private ImageView mCancelSelectImg;
    private NubiaColorView mGridentView;
    private TextView mSelectCntTextView;
    /**
     * Used only as a guard in the theme handler: the color is applied only when the layout was
     * found.
     */
    private RelativeLayout mMainLayout;

    // 主题handle消息定义
    private final Handler mThemeHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 0 is the only message this handler acts on; initView is its only sender
            // here.
            case 0: // apply theme color
                // Only mMainLayout is null-checked; mGridentView is assumed to exist whenever the
                // main layout does.
                if (mMainLayout != null) {
                    BeanLog.d(TAG, "handleMessage,MSG_APPLY_THEME_COLOR");
                    mGridentView.mStep = 255;
                    mGridentView.setColorIndex(ThemeColor.iColorTheme);
                    mGridentView.setEffectType(1);
                    mGridentView.invalidate();
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration with MusicUtils happens before super.onCreate, and onDestroy unregisters
        // before super.onDestroy, so the two calls wrap the whole lifecycle.
        MusicUtils.saveActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_music_layout); 
        ThemeColor.TransparentTaskBar(this);
        // Must follow setContentView, or every findViewById in initView returns null.
        initView();
    }

    private void initView() {
        mConfirmLayout = (LinearLayout) findViewById(R.id.bottom_confirm_layout);
        mConfirmLayout.setOnClickListener(this);
        mGridentView = (NubiaColorView) findViewById(R.id.graident_view);
        mSelectAllImg = (NubiaSelectAll) findViewById(R.id.select_all_item);
        mCancelSelectImg = (ImageView) findViewById(R.id.cancel_select);
        mSelectCntTextView = (TextView) findViewById(R.id.select_item_count);
        mSelectAllImg.setOnClickListener(this);
        mCancelSelectImg.setOnClickListener(this);
        mMainLayout = (RelativeLayout)findViewById(R.id.select_music_layout);
        // 发送通知刷新主题色
        Message msg = mThemeHandler.obtainMessage();
        msg.what = 0;
        // A zero delay still queues the message, so the theme is applied on a later pass of the
        // handler's looper after onCreate returns, not inline.
        mThemeHandler.sendMessageDelayed(msg, 0);
    }
    
    /**
     * <br>功能简述: 设置选中的歌曲数量title
     * @param selectCount
     */
    public void setSelectTitle(final long selectCount) {
        if (mSelectCntTextView != null) {
            String selectItemString = getResources().getString(R.string.custom_scan);
            // For a count of 3 the text is the custom_scan string, a space, then "3".
            mSelectCntTextView.setText(selectItemString + " " + String.valueOf(selectCount));
        }
    }

    /**
     * <br>功能简述: 设置AllSelectImageView选中状态图标
     * @param checked
     */
    public void setAllSelectIcon(boolean checked) {
        // Unlike setSelectTitle there is no null check, so calling this before onCreate has run
        // initView throws NullPointerException.
        mSelectAllImg.setChecked(checked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Class.toString yields "class " plus the fully qualified name, so each subclass is
        // reported as its own page.
        StatisticsEvent.onPageStart(this.getClass().toString());
        StatisticsEvent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsEvent.onPageEnd(this.getClass().toString());
        StatisticsEvent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        MusicUtils.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.cancel_select:
            // Scan progress is cleared before finishing, so cancelling discards the current
            // selection state.
            MusicScanProgress.clear();
            finish();
            break;

        case R.id.select_all_item:
            allSelectOption();
            break;

        case R.id.bottom_confirm_layout:
            // confirmOption runs while holding this activity's monitor, serialising it with any
            // other code that synchronizes on the same instance.
            synchronized (this) {
                confirmOption();
            }
            break;

        default:
            break;
        }
    }

    public abstract void allSelectOption();

    public abstract void confirmOption();
}
