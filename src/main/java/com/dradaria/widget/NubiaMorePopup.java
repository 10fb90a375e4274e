package com.dradaria.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dradaria.R;

/**
 * The "more" menu: a list of rows in a popup next to an anchor view. A click on a row closes the
 * popup and reports the row's index to the OnClickListener. By default the popup drops down from
 * an anchor at the top of the screen; new NubiaMorePopup(context, false) opens it upwards from an
 * anchor in a bottom bar.
 */
public class NubiaMorePopup {

    public interface OnClickListener {
        public void onClick(int position);
    }

    private final Context mContext;
    private final boolean mDropDown;
    private final PopupWindow mPopup;
    private final ListView mListView;
    private View mAnchor;
    private OnClickListener mListener;

    public NubiaMorePopup(Context context) {
        this(context, true);
    }

    public NubiaMorePopup(Context context, boolean dropDown) {
        mContext = context;
        mDropDown = dropDown;
        mListView = (ListView) LayoutInflater.from(context).inflate(R.layout.nubia_more_popup,
                null);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (mListener != null) {
                    mListener.onClick(position);
                }
            }
        });
        mPopup = new PopupWindow(mListView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // with a background a touch outside the popup or the back key closes it
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(true);
    }

    public void setItems(int arrayRes, OnClickListener listener) {
        setItems(mContext.getResources().getStringArray(arrayRes), listener);
    }

    public void setItems(String[] items, OnClickListener listener) {
        setAdapter(new ArrayAdapter<String>(mContext, R.layout.nubia_more_popup_list_item,
                R.id.nubia_more_popup_text, items), listener, items);
    }

    /** The adapter draws the rows; items are the labels it shows, one a row. */
    public void setAdapter(ListAdapter adapter, OnClickListener listener, String[] items) {
        mListener = listener;
        mListView.setAdapter(adapter);
        mPopup.setWidth(measureWidth(adapter));
    }

    public void setAnchorView(View anchor) {
        mAnchor = anchor;
    }

    /** Shows the popup unless the activity is closing, when its window can take none. */
    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        show();
    }

    public void show() {
        if (mAnchor == null || mAnchor.getWindowToken() == null || mPopup.isShowing()) {
            return;
        }
        if (mDropDown) {
            mPopup.showAsDropDown(mAnchor);
        } else {
            mListView.measure(View.MeasureSpec.makeMeasureSpec(mPopup.getWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    mContext.getResources().getDisplayMetrics().heightPixels,
                    View.MeasureSpec.AT_MOST));
            mPopup.showAsDropDown(mAnchor, 0,
                    -(mAnchor.getHeight() + mListView.getMeasuredHeight()));
        }
    }

    public void dismiss() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mPopup.setOnDismissListener(listener);
    }

    public ListView getListView() {
        return mListView;
    }

    /** The width of the widest row, plus the list's padding. */
    private int measureWidth(ListAdapter adapter) {
        int width = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, mListView);
            row.measure(unspecified, unspecified);
            width = Math.max(width, row.getMeasuredWidth());
        }
        return width + mListView.getPaddingLeft() + mListView.getPaddingRight();
    }
}
