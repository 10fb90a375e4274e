/*
 * A dialog pinned to the bottom of the screen at full width, drawn from a layout inflated in the
 * constructor instead of the platform's alert layout. The fluent setMy* methods mostly just record
 * text, icons, items and listeners in fields. Nothing is bound to the views until show() calls
 * apply(), which runs setupTitle, setupContent and setupButtons in that order and then hands the
 * inflated view to setView. Button clicks pass through one shared click listener that posts a
 * message to a Handler, which calls the matching DialogInterface listener. After super.show(), the
 * window attributes are rewritten to match the parent's width, wrap the content's height and use
 * bottom gravity.
 */
package cn.dradaria.music.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.music.preset.R;

/**
 * Overrides getButton, setButton and show so that buttons, title and content all come from its own
 * inflated view rather than the base class's.
 */
public class PickerAlertDialog extends AlertDialog {
    private Button mButtonPositive;
    private Button mButtonNegative;
    private Button mButtonNeutral;
    private LinearLayout mTopPanel;
    private TextView mTitleView;
    private ScrollView mContentPanel;
    private TextView mMessageView;
    private FrameLayout mCustomPanel;
    private FrameLayout mCustomView;
    private LinearLayout mButtonLayout;
    private ListAdapter mAdapter;
    private CharSequence[] mItems;
    private CharSequence mTitleCharSequence;
    private View mCustomTitleView;
    private CharSequence mButtonPositiveText;
    private CharSequence mButtonNegativeText;
    private CharSequence mButtonNeutralText;
    private CharSequence mMessageCharSequence;
    private Drawable mIcon;
    private OnClickListener mPositiveButtonListener;
    private OnClickListener mNegativeButtonListener;
    private OnClickListener mNeutralButtonListener;
    private OnClickListener mOnClickListener;
    private OnCancelListener mOnCancelListener;
    /**
     * Zero means no icon resource; setupTitle checks this before mIcon, so a resource id wins over
     * a drawable when both are set.
     */
    private int mIconId = 0;
    private View mView;
    private LayoutInflater mInflater;
    /**
     * Set only by setMyView; it keeps the custom panel visible when no list items were given.
     */
    private boolean mIsSetView = false;
    /**
     * The four layout ids are assigned by resetNubiaAlertDialogLayout, and createListView picks
     * one of them by the choice flags.
     */
    private int mListLayout;
    private int mMultiChoiceItemLayout;
    private int mSingleChoiceItemLayout;
    private int mListItemLayout;
    private boolean mIsMultiChoice = false;
    private boolean mIsSingleChoice = false;
    /**
     * When true, a list item click dismisses the dialog right after the item listener runs.
     */
    private  boolean mIsDiaDisItemClick = false;
    /**
     * Index for the single-choice list; -1 means nothing was passed in.
     */
    private int mCheckedItem = -1;
    /**
     * Rebuilt on every show by setupContent, which first removes the previous list from
     * mCustomView.
     */
    private ListView mListView;

    final Context mContext;

    public PickerAlertDialog(Context context) {
        super(context);
        // Only assigns int fields, so it can run before mContext and mInflater are set.
        resetNubiaAlertDialogLayout();
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; apply later passes this whole tree to setView.
        mView = mInflater.inflate(R.layout.picker_alert_dialog, null, false);
        mTopPanel = (LinearLayout) mView.findViewById(R.id.topPanel);
        mTitleView = (TextView) mView.findViewById(R.id.alertTitle);
        mContentPanel = (ScrollView) mView.findViewById(R.id.contentPanel);
        mMessageView = (TextView) mView.findViewById(R.id.message);
        mCustomPanel = (FrameLayout) mView.findViewById(R.id.customPanel);
        mCustomView = (FrameLayout) mView.findViewById(R.id.custom);
        mButtonLayout = (LinearLayout) mView.findViewById(R.id.buttonPanel);
        mButtonPositive = (Button) mView.findViewById(R.id.button1);
        mButtonNegative = (Button) mView.findViewById(R.id.button2);
        mButtonNeutral = (Button) mView.findViewById(R.id.button3);
    }

    /**
     * Chosen so it cannot clash with the BUTTON_* constants, which are negative, because the
     * Handler switches on all of them.
     */
    private static final int MSG_DISMISS_DIALOG = 1;

    /**
     * Runs after super.show() from show(), so the width, height and bottom gravity are written
     * onto the window that is already showing.
     */
    private void resetShowWindowAttributes(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    private void resetNubiaAlertDialogLayout() {
        mListLayout = R.layout.nubia_select_dialog_holo;
        mMultiChoiceItemLayout = R.layout.nubia_select_dialog_multichoice_holo;
        mSingleChoiceItemLayout = R.layout.nubia_select_dialog_singlechoice_holo;
        mListItemLayout = R.layout.nubia_select_dialog_item_holo;
    }

    @Override
    public Button getButton(int whichButton) {
        Button button = null;
        switch (whichButton) {
            case BUTTON_POSITIVE:
                button = mButtonPositive;
                break;
            case BUTTON_NEGATIVE:
                button = mButtonNegative;
                break;
            case BUTTON_NEUTRAL:
                button = mButtonNeutral;
                break;
        }
        return button;
    }

    /**
     * For button messages, msg.what carries the DialogInterface button constant and msg.obj the
     * listener, which may be null and is then skipped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case BUTTON_POSITIVE:
                case BUTTON_NEGATIVE:
                case BUTTON_NEUTRAL:
                    // The button constant is passed back as which, so one listener can tell the
                    // buttons apart.
                    DialogInterface.OnClickListener buttonListener = (DialogInterface.OnClickListener) msg.obj;
                    if (buttonListener != null) {
                        buttonListener
                                .onClick(PickerAlertDialog.this, msg.what);
                    }
                    break;

                case MSG_DISMISS_DIALOG:
                    PickerAlertDialog.this.dismiss();
                    break;
            }
        }
    };

    /**
     * Attached only to buttons that setupButtons made visible; it matches the clicked view against
     * the three buttons and posts the listener stored for that button.
     */
    private final View.OnClickListener mButtonHandler = new View.OnClickListener() {
        public final void onClick(View v) {
            Message m = null;
            if (v.equals(mButtonPositive)) {
                m = mHandler.obtainMessage(BUTTON_POSITIVE,
                        mPositiveButtonListener);
            } else if (v.equals(mButtonNegative)) {
                m = mHandler.obtainMessage(BUTTON_NEGATIVE,
                        mNegativeButtonListener);
            } else if (v.equals(mButtonNeutral)) {
                m = mHandler.obtainMessage(BUTTON_NEUTRAL,
                        mNeutralButtonListener);
            }
            if (m != null) {
                // Posting instead of calling directly defers the listener until after the click
                // callback returns, on the Handler's looper thread.
                m.sendToTarget();
            }
        }
    };

    /**
     * A custom title takes precedence in setupTitle, and both the text title and the icons are
     * then ignored.
     */
    public PickerAlertDialog setMyCustomTitle(View customTitleView) {
        mCustomTitleView = customTitleView;
        return this;
    }

    public PickerAlertDialog setMyIcon(int iconId) {
        mIconId = iconId;
        return this;
    }

    public PickerAlertDialog setMyIcon(Drawable drawable) {
        mIcon = drawable;
        return this;
    }

    public PickerAlertDialog setMyTitle(int title) {
        mTitleCharSequence = mContext.getText(title);
        return this;
    }

    public PickerAlertDialog setMyTitle(CharSequence charSequence) {
        mTitleCharSequence = charSequence;
        return this;
    }

    public PickerAlertDialog setMyMessage(int message) {
        mMessageCharSequence = mContext.getText(message);
        return this;
    }

    public PickerAlertDialog setMyMessage(CharSequence charSequence) {
        mMessageCharSequence = charSequence;
        return this;
    }

    /**
     * Unlike the other setters, this adds the view to the layout at once, so each call adds
     * another child to mCustomView.
     */
    public PickerAlertDialog setMyView(View view) {
        mIsSetView = true;
        mCustomView.addView(view);
        return this;
    }

    /**
     * Routes to the setMy*Button methods; any value other than the three button constants throws
     * IllegalArgumentException.
     */
    @Override
    public void setButton(int which, CharSequence text,
            OnClickListener listener) {
        switch (which) {
            case BUTTON_POSITIVE: {
                setMyPositiveButton(text, listener);
                break;
            }
            case BUTTON_NEGATIVE: {
                setMyNegativeButton(text, listener);
                break;
            }
            case BUTTON_NEUTRAL: {
                setMyNeutralButton(text, listener);
                break;
            }
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Makes the button panel visible at once, but setupButtons still hides this button at show
     * time if the text is null or empty.
     */
    public PickerAlertDialog setMyNegativeButton(CharSequence text,
            OnClickListener listener) {
        mNegativeButtonListener = listener;
        mButtonNegativeText = text;
        mButtonLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public PickerAlertDialog setMyNegativeButton(int textId,
            OnClickListener listener) {
        mNegativeButtonListener = listener;
        mButtonNegativeText = mContext.getText(textId);
        mButtonLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public PickerAlertDialog setMyPositiveButton(CharSequence text,
            OnClickListener listener) {
        mPositiveButtonListener = listener;
        mButtonPositiveText = text;
        mButtonLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Resolves the string resource now through mContext, so a bad id fails here rather than at
     * show.
     */
    public PickerAlertDialog setMyPositiveButton(int textId,
            OnClickListener listener) {
        mPositiveButtonListener = listener;
        mButtonPositiveText = mContext.getText(textId);
        mButtonLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public PickerAlertDialog setMyNeutralButton(CharSequence text,
            OnClickListener listener) {
        mNeutralButtonListener = listener;
        mButtonNeutralText = text;
        mButtonLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public PickerAlertDialog setMyNeutralButton(int textId,
            OnClickListener listener) {
        mNeutralButtonListener = listener;
        mButtonNeutralText = mContext.getText(textId);
        mButtonLayout.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * The items come from a text-array resource; checkedItem is the index that createListView
     * checks and scrolls to.
     */
    public PickerAlertDialog setMySingleChoiceItems(int itemsId,
            int checkedItem, OnClickListener listener) {
        mIsSingleChoice = true;
        mOnClickListener = listener;
        mItems = mContext.getResources().getTextArray(itemsId);
        mCheckedItem = checkedItem;
        return this;
    }

    public PickerAlertDialog setMySingleChoiceItems(CharSequence[] items,
            int checkedItem, OnClickListener listener) {
        mIsSingleChoice = true;
        mOnClickListener = listener;
        mItems = items;
        mCheckedItem = checkedItem;
        return this;
    }

    /**
     * Called from setupContent on every show. It inflates a fresh ListView from mListLayout and
     * fills it with one TextItemAdapter.
     */
    private void createListView(CharSequence[] items) {

        mListView = (ListView) mInflater.inflate(mListLayout, null);
        // Single choice wins over multi choice. If neither flag is set, the plain item layout is
        // used.
        int itemLayout = mIsSingleChoice ? mSingleChoiceItemLayout
                : (mIsMultiChoice ? mMultiChoiceItemLayout : mListItemLayout);

        mAdapter = new TextItemAdapter(
                mContext, itemLayout, items);

        mListView.setAdapter(mAdapter);

        // With no listener, no item click handler is installed, so setDismissItemClick then has no
        // effect either.
        if (mOnClickListener != null) {
            mListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public final void onItemClick(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {

                            // The list position is passed as which. For example, tapping the third
                            // row calls onClick(dialog, 2).
                            mOnClickListener.onClick(PickerAlertDialog.this,
                                    position);
                            if (mIsDiaDisItemClick) {
                                dismiss();
                            }
                        }
                    });
        }

        if (mIsSingleChoice) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else if (mIsMultiChoice) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        // Checking and selecting happen after setAdapter and setChoiceMode, because the check
        // state depends on the single choice mode already being active.
        if (mIsSingleChoice) {
            mListView.setItemChecked(mCheckedItem, true);
            mListView.setSelection(mCheckedItem);
        }
    }

    /**
     * Binds each CharSequence to the view with id text1 inside whichever item layout
     * createListView chose.
     */
    private final class TextItemAdapter extends
            ArrayAdapter<CharSequence> {

        public TextItemAdapter(Context context, int layout, CharSequence[] objects) {
            super(context, layout, R.id.text1, objects);
        }

        /**
         * Positions double as ids. They stay stable because the items array is fixed for the
         * lifetime of the adapter.
         */
        public final boolean hasStableIds() {
            return true;
        }

        public final long getItemId(int position) {
            return position;
        }
    }

    /**
     * Records the resolved items and the multi-choice flag, which selects the multi-choice item
     * layout and CHOICE_MODE_MULTIPLE.
     */
    public PickerAlertDialog setMyMultiChoiceItems(int itemsId,
            boolean[] checkedItems, OnMultiChoiceClickListener listener) {
        mItems = mContext.getResources().getTextArray(itemsId);
        mIsMultiChoice = true;
        return this;
    }

    public PickerAlertDialog setMyMultiChoiceItems(
            CharSequence[] items, boolean[] checkedItems,
            OnMultiChoiceClickListener listener) {
        mItems = items;
        mIsMultiChoice = true;
        return this;

    }

    /**
     * Clears the single-choice flag so the list uses the plain item layout unless the multi-choice
     * flag was set earlier.
     */
    public PickerAlertDialog setMyItems(int itemsId, OnClickListener listener) {
        mIsSingleChoice = false;
        mOnClickListener = listener;
        mItems = mContext.getResources().getTextArray(itemsId);
        return this;
    }

    public PickerAlertDialog setMyItems(CharSequence[] items,
            OnClickListener listener) {
        mIsSingleChoice = false;
        mOnClickListener = listener;
        mItems = items;
        return this;
    }

    /**
     * Takes effect only when an item listener is set, because the dismiss happens inside that
     * listener's click handler.
     */
    public PickerAlertDialog setDismissItemClick(boolean disItemClick) {
        mIsDiaDisItemClick = disItemClick;
        return this;
    }

    public PickerAlertDialog setMyCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    /**
     * Keeps its own reference and also registers the listener with the base dialog, which is what
     * actually calls it.
     */
    public PickerAlertDialog setMyOnCancelListener(OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
        super.setOnCancelListener(mOnCancelListener);
        return this;
    }

    /**
     * Builds nothing; all view binding is deferred to show().
     */
    public PickerAlertDialog mycreate() {
        return this;
    }

    @Override
    public void show() {
        // apply() must come before super.show() so that setView has the fully bound view when the
        // dialog creates its content.
        apply();
        super.show();
        resetShowWindowAttributes(getWindow());
    }

    /**
     * Returns false only when there is neither a custom title nor a non-empty title text, and in
     * that case the whole top panel is hidden.
     */
    private boolean setupTitle() {
        boolean hasTitle = true;

        if (mCustomTitleView != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The parent check stops a second show from adding the same custom title view again,
            // which would throw because it already has a parent.
            if (mCustomTitleView.getParent() == null) {
                mTopPanel.addView(mCustomTitleView, 0, lp);
            }
        } else {
            final boolean hasTextTitle = !TextUtils.isEmpty(mTitleCharSequence);
            if (hasTextTitle) {
                mTitleView.setText(mTitleCharSequence);
                if (mIconId != 0) {
                    mTitleView
                            .setCompoundDrawablesWithIntrinsicBounds(mIconId,
                                    0, 0, 0);
                } else if (mIcon != null) {
                    mTitleView.setCompoundDrawablesWithIntrinsicBounds(mIcon,
                            null, null, null);
                }
            } else {
                mTopPanel.setVisibility(View.GONE);
                hasTitle = false;
            }
        }

        return hasTitle;
    }

    /**
     * Each button shows only when its text is non-empty. The return value is true when at least
     * one button is visible.
     */
    private boolean setupButtons()  {
        boolean hasButtons  = false;

        // Bit mask of visible buttons: 1 positive, 2 negative, 4 neutral
        int whichButtons = 0;
        if (TextUtils.isEmpty(mButtonPositiveText)) {
            mButtonPositive.setVisibility(View.GONE);
        } else {
            mButtonPositive.setText(mButtonPositiveText);
            mButtonPositive.setVisibility(View.VISIBLE);
            whichButtons |= 1;
            mButtonPositive.setOnClickListener(mButtonHandler);
        }

        if (TextUtils.isEmpty(mButtonNegativeText)) {
            mButtonNegative.setVisibility(View.GONE);
        } else {
            mButtonNegative.setText(mButtonNegativeText);
            mButtonNegative.setVisibility(View.VISIBLE);

            whichButtons |= 2;
            mButtonNegative.setOnClickListener(mButtonHandler);
        }

        if (TextUtils.isEmpty(mButtonNeutralText)) {
            mButtonNeutral.setVisibility(View.GONE);
        } else {
            mButtonNeutral.setText(mButtonNeutralText);
            mButtonNeutral.setVisibility(View.VISIBLE);

            whichButtons |= 4;
            mButtonNeutral.setOnClickListener(mButtonHandler);
        }

        // A lone button is centered only when the theme asks for it.
        if (shouldCenterSingleButton(mContext)) {
            if (whichButtons == 1) {
            centerButton(mButtonPositive);
            } else if (whichButtons == 2) {
            centerButton(mButtonNegative);
            } else if (whichButtons == 4)  {
            centerButton(mButtonNeutral);
            }
        }
        hasButtons = whichButtons != 0;

        return hasButtons;
    }

    /**
     * Resolves the theme attribute following references; any non-zero data, such as a true
     * boolean, means center a single button.
     */
    private static boolean shouldCenterSingleButton(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogCenterButtons,
                outValue, true);
        return outValue.data != 0;
    }

    /**
     * Assumes the buttons sit directly in a LinearLayout, so their layout params cast to
     * LinearLayout.LayoutParams.
     */
    private void centerButton(Button button) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
                .getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 0.5f;
        button.setLayoutParams(params);
    }

    /**
     * A null message hides both the text and its scroll panel, while an empty non-null message
     * keeps them visible with empty text.
     */
    private void setupContent()  {
        if (mMessageCharSequence != null) {
            mMessageView.setText(mMessageCharSequence);
        } else {
            mMessageView.setVisibility(View.GONE);
            mContentPanel.setVisibility(View.GONE);
        }
        if (mItems != null) {
            // Removing the old list first keeps repeated calls to show from stacking one list per
            // call inside mCustomView.
            if (mListView != null) {
                mCustomView.removeView(mListView);
            }
            createListView(mItems);
            mCustomView.addView(mListView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // With no items and no view from setMyView, the custom panel is hidden. A view added
            // by setMyView keeps it shown.
            if (!mIsSetView) {
                mCustomPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The order is title, content, buttons, and only after that is the bound view passed to
     * setView.
     */
    private void apply() {
        setupTitle();
        setupContent();
        setupButtons();
        if (mView != null)
            super.setView(mView);
    }
}
