package com.dradaria.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradaria.R;

/**
 * A progress dialog in the app's dialog style (NubiaAlertDialog): a spinner (style 0, the
 * default) or a horizontal bar (style 1) beside a message.
 */
public class ProgressDialog extends NubiaAlertDialog {
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    private int mProgressStyle = STYLE_SPINNER;
    private boolean mIndeterminate = true;
    private CharSequence mMessage;
    private View mProgressView;

    public ProgressDialog(Context context) {
        super(context);
    }

    /** Takes effect when the dialog is first shown. */
    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (mProgressView != null) {
            applyProgress();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        setMyTitle(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mProgressView != null) {
            applyProgress();
        }
    }

    @Override
    public void show() {
        if (mProgressView == null) {
            int layout = mProgressStyle == STYLE_HORIZONTAL ? R.layout.alert_dialog_progress
                    : R.layout.progress_dialog;
            mProgressView = LayoutInflater.from(getContext()).inflate(layout, null);
            applyProgress();
            setMyView(mProgressView);
        }
        super.show();
    }

    private void applyProgress() {
        ((TextView) mProgressView.findViewById(R.id.message)).setText(mMessage);
        // a spinner turns whatever it is told; only the bar can show a fixed amount
        if (mProgressStyle == STYLE_HORIZONTAL) {
            ((ProgressBar) mProgressView.findViewById(R.id.progress))
                    .setIndeterminate(mIndeterminate);
        }
    }
}
