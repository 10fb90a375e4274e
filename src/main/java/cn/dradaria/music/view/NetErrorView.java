/*
 * Shows a network-error panel with a refresh image and an HTML text, and turns the text's links
 * into a callback. The constructor inflates neterror_empty_view, then initView wires the refresh
 * image to RefreshListener and replaces the text's URL spans with a ClickableSpan that calls
 * TextClickListener. Both listeners are read at click time, so they can be set after construction,
 * and a null listener makes the click do nothing.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.music.preset.R;

public class NetErrorView extends LinearLayout {

    private ImageView mRefreshBtn;

    private RefreshListener mRefresh;

    private TextClickListener mTextClickListener;

    public interface RefreshListener {
        public void refreshData();
    }

    public interface TextClickListener {
        public void textClick();
    }

    private TextView mClickText;

    public NetErrorView(Context context) {
        this(context, null);
    }

    public NetErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.neterror_empty_view, this, true);

        initView();
    }

    /**
     * Runs from the constructor after the field initializers, so mRefreshListener and
     * mClickableSpan are already non-null here.
     */
    private void initView() {
        mClickText = (TextView) findViewById(R.id.net_empty_text_click);
        mRefreshBtn = (ImageView) findViewById(R.id.net_refresh_btn);
        mRefreshBtn.setOnClickListener(mRefreshListener);

        String click = getResources().getString(
                R.string.net_error_textempty_click);
        mClickText.setText(Html.fromHtml(click));

        // replace the URL spans with a span that notifies mTextClickListener
        mClickText.setMovementMethod(LinkMovementMethod.getInstance());//must
        // Without LinkMovementMethod, a ClickableSpan receives no taps.
        CharSequence text = mClickText.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) mClickText.getText();
            // Only URL spans overlapping offsets 2 to length minus 2 are collected; in a
            // 20-character text that range is 2 to 18.
            URLSpan[] urls = sp.getSpans(2, end - 2, URLSpan.class);

            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Drops the HTML styling as well as the URL spans, so a tap no longer opens the link's
            // address.
            style.clearSpans();// should clear old spans

            for (URLSpan url : urls) {
                // Start and end come from the original spannable sp, because style no longer holds
                // the URL spans.
                style.setSpan(mClickableSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mClickText.setText(style);
        }
    }

    private OnClickListener mRefreshListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mRefresh != null) {
                mRefresh.refreshData();
            }
        }
    };

    private ClickableSpan mClickableSpan=  new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            if (mTextClickListener != null) {
                mTextClickListener.textClick();
            }
        }
    };

    public void setRefreshListener(RefreshListener refresh) {
        mRefresh = refresh;
    }

    public void setTextClickListener(TextClickListener clickListener) {
        mTextClickListener = clickListener;
    }

    public TextView getTextView() {
        return mClickText;
    }
}
