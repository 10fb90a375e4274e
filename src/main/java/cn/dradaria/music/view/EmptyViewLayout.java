/*
 * Shows a placeholder for an empty list. The constructor inflates its layout into this view, then
 * finds a progress bar, a text view and an icon by id, so callers can toggle loading, set a
 * message and show one of two refresh icons. A tap on the icon reaches the RefreshClickListener
 * last passed to setRefreshListener; with none set, the tap does nothing.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.music.preset.R;

public class EmptyViewLayout extends LinearLayout {

    /**
     * Callback run when the refresh icon is tapped; an implementer reloads whatever the empty view
     * stands in for.
     */
    public interface RefreshClickListener {
        public void refreshData();
    }

    private ProgressBar mEmptyProgressBar;
    private TextView mEmptyText;
    private ImageView mRefreshImageView;
    private RefreshClickListener mRefresh;

    public EmptyViewLayout(Context context) {
        this(context, null);
    }

    public EmptyViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children to this view, which is what lets initView
        // find them by id, so inflation must come before initView.
        inflater.inflate(R.layout.empty_view_layout, this, true);
        initView();
    }

    private void initView() {
        mEmptyProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        mRefreshImageView = (ImageView) findViewById(R.id.icon);
        // mRefreshListener is assigned by a field initializer, and those run before the
        // constructor body that calls initView, so it is already set here.
        mRefreshImageView.setOnClickListener(mRefreshListener);
    }

    public void setEmptyText(SpannableStringBuilder string) {
        if (mEmptyText != null) {
            mEmptyText.setText(string);
            // Unlike the String overload, this one also sets the text colour, so styled text
            // always gets the translucent white colour resource.
            mEmptyText.setTextColor(getResources().getColor(R.color.color_white_transparent_54));
        }
    }

    public void setEmptyText(String tips) {
        if (mEmptyText != null) {
            mEmptyText.setText(tips);
        }
    }

    public void showNetworkRefreshIcon() {
        if (mRefreshImageView != null) {
            mRefreshImageView.setImageResource(R.drawable.net_refresh_select);
            mRefreshImageView.setVisibility(View.VISIBLE);
        }
    }

    public void showLocalRefreshIcon() {
        if (mRefreshImageView != null) {
            mRefreshImageView.setImageResource(R.drawable.local_scan_pic);
            mRefreshImageView.setVisibility(View.VISIBLE);
        }
    }

    public void hideRefreshIcon() {
        if (mRefreshImageView != null) {
            mRefreshImageView.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (mEmptyProgressBar != null) {
            mEmptyProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mEmptyProgressBar != null) {
            mEmptyProgressBar.setVisibility(View.GONE);
        }
    }

    public void setRefreshListener(RefreshClickListener refresh) {
        mRefresh = refresh;
    }

    private OnClickListener mRefreshListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mRefresh != null) {
                mRefresh.refreshData();
            }
        }
    };
}
