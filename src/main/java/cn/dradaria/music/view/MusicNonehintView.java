/*
 * Builds a hint panel from the music_none_hint_view layout and lets callers show, hide or retext
 * its children: a tip text, an icon, a button, a progress bar, a second text and a no-songs view.
 * The constructor inflates the layout into this LinearLayout and caches the children. It then
 * applies optional tip and button texts from the Nonehint styleable. Clicks on the icon and the
 * button reach this view's onClick, which passes the clicked child on to the one listener stored
 * by setOnClickListener, so the caller can tell the icon from the button by the view it receives.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class MusicNonehintView extends LinearLayout implements View.OnClickListener {

    /**
     * listener notified when the icon or the button is clicked
     *
     */
    private OnClickListener mListener = null;

    /**
     * Tip text changed by setEmptyText and both setEmptyTextRes overloads, kept apart from
     * mEmptyView.
     */
    private TextView mView;

    private Button mButton;

    private ImageView mIcon;



    private TextView mEmptyView;

    private View mNoSongsView;

    private ProgressBar mProgress;


    public MusicNonehintView(Context context) {
        this(context, null);
    }

    public MusicNonehintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicNonehintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.music_none_hint_view, this, true);

        mView = (TextView) findViewById(R.id.scan_tip);
        mIcon= (ImageView) findViewById(R.id.icon);
        mButton = (Button) findViewById(R.id.scan);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mEmptyView = (TextView) findViewById(R.id.empty_text);
        mNoSongsView = (View) findViewById(R.id.no_songs);
        // read tip text and button text from attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Nonehint);

        if (null != a) {
            // Indexes 0 and 1 follow the Nonehint styleable's attribute order; an attribute left
            // out returns null and keeps the layout's own text.
            String text = a.getString(0);
            String buttonText = a.getString(1);
            if (null != text) {
                mView.setText(text);
            }
            if(null!=buttonText){
                mButton.setText(buttonText);
            }
            // recycle hands the TypedArray back for reuse, so it has to come after both reads.
            a.recycle();
        }
        // Both children report to this view rather than to the caller, so the caller's listener
        // can be replaced later without touching the children.
        mIcon.setOnClickListener(this);
        mButton.setOnClickListener(this);
    }

    public void showProgress() {
        // A null child means the inflated layout has no view with that id, and the call then does
        // nothing; the other show, hide and set methods guard the same way.
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    public void showNoSongsView() {

        if (mNoSongsView != null) {
            mNoSongsView.setVisibility(View.VISIBLE);
        }
    }

    public void hideNoSongsView() {
        if (mNoSongsView != null) {
            mNoSongsView.setVisibility(View.GONE);
        }
    }

    public void showEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Changes mEmptyView only, not the tip text that setEmptyTextRes changes.
     */
    public void setEmptyViewText(int resId) {
        if (mEmptyView != null) {
            mEmptyView.setText(resId);
        }
    }

    public void setEmptyTextRes(int resId){
        if(mView != null){
        mView.setText(resId);
        }
    }

    public void setEmptyTextRes(String text){
        if(mView != null){
            mView.setText(text);
        }

    }
    public void setEmptyText(SpannableStringBuilder text){
        if(mView != null){
            mView.setText(text);
        }

    }
    public void setButtonGone(){
        if(mButton!=null){
            mButton.setVisibility(View.GONE);
        }
    }
    /**
     * stores the listener notified when the icon or the button is clicked
     */
    public void setOnClickListener(OnClickListener pListener) {
        // This override only stores the listener and does not register it on the panel itself, so
        // taps on the panel outside the icon and button never reach it.
        BeanLog.d("NonehintView", "setOnClickListener mListener="+pListener);
        mListener = pListener;
    }

    /**
     * Passes the icon or button view on unchanged; with no listener set, the click is dropped.
     */
    public void onClick(View arg0) {
        BeanLog.d("NonehintView", "onClick mListener="+mListener);
        if (mListener != null) {
            mListener.onClick(arg0);
        }
    }

    /**
     * Only clickability changes and the listeners stay attached; a child that is not clickable
     * never calls onClick, so false silences both children and true brings them back.
     */
    public void setEmptyViewClickable(boolean clickable){
        if(mButton!=null){
            mButton.setClickable(clickable);
        }
        if(mIcon!=null){
            mIcon.setClickable(clickable);
        }
    }
}
