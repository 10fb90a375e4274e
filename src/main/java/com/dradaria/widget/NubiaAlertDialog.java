/*
 * Builds a dialog from one inflated layout whose title, message, list and button panels are filled
 * only when show() runs. Most setters just record values and return the dialog for chaining;
 * setMyView and the button setters also touch the inflated views right away. show() calls apply(),
 * which fills the title, then the content, then the buttons, and installs the whole tree with
 * setView. It then shows the dialog and stretches the window across the bottom of the screen.
 * Button taps go through a Handler that queues the listener call and then a dismiss, so the
 * listener runs before the dialog closes.
 */
package com.dradaria.widget;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradaria.R;

public class NubiaAlertDialog extends AlertDialog {
	/**
	 * Set only by the positive and negative button setters; when both are true, setupButtons gives
	 * the two buttons paired left and right backgrounds, whatever their text.
	 */
	private boolean mPositiveFlag = false;
	private boolean mNegativeFlag = false;
	/**
	 * Zero means no resource id; in setupTitle a nonzero id wins over mIcon.
	 */
	private int mIconId = 0;
	private Drawable mIcon;
	/**
	 * True once setMyView has added a view, which keeps the custom panel visible when no list
	 * items are set.
	 */
	private boolean mIsSetView = false;
	private DialogInterface.OnClickListener mPositiveButtonListener;
	private DialogInterface.OnClickListener mNegativeButtonListener;
	private DialogInterface.OnClickListener mNeutralButtonListener;

	private boolean mIsMultiChoice = false;
	private boolean mIsSingleChoice = false;
	/**
	 * When true, a list item click dismisses the dialog after the item listener returns; buttons
	 * follow mDismissOnBtn instead.
	 */
	private boolean mIsDiaDisItemClick = false;

	private ListAdapter mAdapter;
	private int mAlertDialogLayout;
	private int mMultiChoiceItemLayout;
	private int mSingleChoiceItemLayout;
	private int mListItemLayout;
	private int mListLayout;
	private CharSequence[] mItems;
	/**
	 * Row to pre-check when a single-choice list is built; -1 until a single-choice setter is
	 * called.
	 */
	private int mCheckedItem = -1;

	private DialogInterface.OnClickListener mOnClickListener;

	private View mView;// mView是主要view
	private View mCustomTitleView;
	private CharSequence mMessageCharSequence;
	private CharSequence mTitleCharSequence;
	private CharSequence mButtonPositiveText;
	private CharSequence mButtonNegativeText;
	private CharSequence mButtonNeutralText;

	/**
	 * When true, onTouchEvent handles touches itself instead of the base dialog.
	 */
	private boolean mHide = false;

	private LayoutInflater mInflater;

	private ListView mListView;

	private static final int MSG_DISMISS_DIALOG = 1;

	/**
	 * Default true: a button tap queues a dismiss after its listener message.
	 */
	private boolean mDismissOnBtn = true;
	final Context mContext;

	public void setDismissOnBtn(boolean dismiss){
		mDismissOnBtn = dismiss;
	}
	private OnCancelListener mOnCancelListener;
	private boolean mCancelable;

	public NubiaAlertDialog(Context context) {
		super(context);
		resetNubiaAlertDialogLayout();
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The whole dialog tree is inflated once here and the panel fields below point into it, so
		// setters such as setMyView can run before show().
		mView = mInflater.inflate(R.layout.nubia_alert_dialog, null, false);
		mTopPanel = (LinearLayout) mView.findViewById(R.id.topPanel);
		mTitleTemplate = (LinearLayout) mView.findViewById(R.id.title_template);
		mIconView = (ImageView) mView.findViewById(R.id.icon);
		mTitleView = (TextView) mView.findViewById(R.id.alertTitle);
		mScrollView = (ScrollView) mView.findViewById(R.id.scrollView);
		mContentPanel = (LinearLayout) mView.findViewById(R.id.contentPanel);
		mMessageView = (TextView) mView.findViewById(R.id.message);
		mCustomPanel = (FrameLayout) mView.findViewById(R.id.customPanel);
		mCustomView = (FrameLayout) mView.findViewById(R.id.custom);
		mButtonLayout = (LinearLayout) mView.findViewById(R.id.buttonPanel);
		mButtonPositive = (Button) mView.findViewById(R.id.button1);
		mButtonNegative = (Button) mView.findViewById(R.id.button2);
		mButtonNeutral = (Button) mView.findViewById(R.id.button3);
	}

	/**
	 * Event coordinates are relative to the window, so a point is outside when it is below zero or
	 * beyond the decor size by more than the slop. Example: slop 16 and width 400 give x = 410
	 * inside and x = 420 outside.
	 */
	private boolean isOutOfBounds(Context context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = getWindow().getDecorView();
		return decorView != null && ((x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In hide mode a touch beyond the slop hides the dialog rather than dismissing it, and
		// consumes the event; every other touch returns false and never reaches the base class.
		if (mHide == false) {
			return super.onTouchEvent(event);
		}
		if (isOutOfBounds(mContext, event)) {
			hide();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes the window full width and content height, and pins it to the bottom of the screen.
	 */
	private void resetShowWindowAttributes(Window window) {
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
	}

	public void setHideOnTouchOutside(boolean bool) {
		mHide = bool;
	}

	/**
	 * Called from the constructor before mContext is assigned, so it must only set resource ids.
	 */
	private void resetNubiaAlertDialogLayout() {
		mAlertDialogLayout = R.layout.nubia_alert_dialog_holo;
		mListLayout = R.layout.nubia_select_dialog_holo;
		mMultiChoiceItemLayout = R.layout.nubia_select_dialog_multichoice_holo;
		mSingleChoiceItemLayout = R.layout.nubia_select_dialog_singlechoice_holo;
		mListItemLayout = R.layout.nubia_select_dialog_item_holo;
	}

	@Override
	public Button getButton(int whichButton) {
		Button owner = null;
		switch (whichButton) {
		case AlertDialog.BUTTON_POSITIVE:
			owner = mButtonPositive;
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			owner = mButtonNegative;
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			owner = mButtonNeutral;
			break;
		}
		return owner;
	}

	/**
	 * Only stored here; setupTitle places the view at the top of the top panel during show().
	 */
	public NubiaAlertDialog setMyCustomTitle(View customTitleView) {
		mCustomTitleView = customTitleView;
		return this;
	}

	public NubiaAlertDialog setMyIcon(int iconId) {
		mIconId = iconId;
		return this;
	}

	public NubiaAlertDialog setMyIcon(Drawable icon) {
		mIcon = icon;
		return this;
	}

	public NubiaAlertDialog setMyTitle(int titleId) {
		// Resolved right away through mContext, so the resource must exist when this is called.
		mTitleCharSequence = mContext.getText(titleId);
		return this;
	}

	public NubiaAlertDialog setMyTitle(CharSequence title) {
		mTitleCharSequence = title;
		return this;
	}

	public NubiaAlertDialog setMyMessage(int messageId) {
		mMessageCharSequence = mContext.getText(messageId);
		return this;
	}

	public NubiaAlertDialog setMyMessage(CharSequence message) {
		mMessageCharSequence = message;
		return this;
	}

	/**
	 * Unlike most setters this adds the view immediately; calling it twice leaves both views in
	 * the frame, and setupContent adds any list to the same frame.
	 */
	public NubiaAlertDialog setMyView(View v) {
		mIsSetView = true;
		mCustomView.addView(v);
		return this;
	}

	public NubiaAlertDialog setMyNegativeButton(CharSequence text,
			final OnClickListener listener) {
		mNegativeFlag = true;
		mNegativeButtonListener = listener;
		mButtonNegativeText = text;
		// Shows the button panel now; setupButtons later hides each button whose text is empty.
		mButtonLayout.setVisibility(View.VISIBLE);
		return this;
	}

	public NubiaAlertDialog setMyNegativeButton(int textId,
			final OnClickListener listener) {
		mNegativeFlag = true;
		mNegativeButtonListener = listener;
		mButtonNegativeText = mContext.getText(textId);
		mButtonLayout.setVisibility(View.VISIBLE);
		return this;
	}

	public NubiaAlertDialog setMyPositiveButton(CharSequence text,
			final OnClickListener listener) {
		mPositiveFlag = true;
		mPositiveButtonListener = listener;
		// An empty or null text still sets the flag, but setupButtons then hides this button.
		mButtonPositiveText = text;
		mButtonLayout.setVisibility(View.VISIBLE);
		return this;
	}

	public NubiaAlertDialog setMyPositiveButton(int textId,
			final OnClickListener listener) {
		mPositiveFlag = true;
		mPositiveButtonListener = listener;
		mButtonPositiveText = mContext.getText(textId);
		mButtonLayout.setVisibility(View.VISIBLE);
		return this;
	}

	public NubiaAlertDialog setMyMultiChoiceItems(int itemsId,
			final boolean[] checkedItems,
			final OnMultiChoiceClickListener listener) {
		mItems = mContext.getResources().getTextArray(itemsId);
		mIsMultiChoice = true;
		return this;
	}

	public NubiaAlertDialog setMyMultiChoiceItems(CharSequence[] items,
			final boolean[] checkedItems,
			final OnMultiChoiceClickListener listener) {
		mItems = items;
		mIsMultiChoice = true;
		return this;
	}

	public NubiaAlertDialog setMySingleChoiceItems(int itemsId,
			int checkedItem, final OnClickListener listener) {
		// Does not clear mIsMultiChoice; createListView lets single choice win when both are set.
		mIsSingleChoice = true;
		mOnClickListener = listener;
		mItems = mContext.getResources().getTextArray(itemsId);
		mCheckedItem = checkedItem;
		return this;
	}

	public NubiaAlertDialog setMySingleChoiceItems(CharSequence[] items,
			int checkedItem, final OnClickListener listener) {
		mIsSingleChoice = true;
		mOnClickListener = listener;
		mItems = items;
		mCheckedItem = checkedItem;
		return this;
	}

	/**
	 * Each item's id is its position and ids are declared stable, so the list's id-based
	 * checked-state tracking stays consistent.
	 */
	private class CheckItemAdapter extends ArrayAdapter<CharSequence> {

		public CheckItemAdapter(Context context, int resource,
				int textViewResourceId, CharSequence[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private void createListView(CharSequence[] items) {
		mListView = (ListView) mInflater.inflate(mListLayout, null);
		// Picks the single-choice row layout, then multi-choice, then plain.
		int layout = mIsSingleChoice ? mSingleChoiceItemLayout
				: (mIsMultiChoice ? mMultiChoiceItemLayout : mListItemLayout);// 判断是否是单选列表

		// Every row layout must contain R.id.text1, since the adapter binds each item's text
		// there.
		mAdapter = new CheckItemAdapter(mContext, layout, R.id.text1, items);

		mListView.setAdapter(mAdapter);

		// Without a listener no item click handler is attached; with one, the clicked position is
		// passed as the which argument.
		if (mOnClickListener != null)
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							mOnClickListener.onClick(NubiaAlertDialog.this,
									position);
							// Dismisses only after the listener returns, so the listener still
							// sees a showing dialog.
							if (mIsDiaDisItemClick) {
								dismiss();
							}
						}
					});
		if (mIsSingleChoice) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else if (mIsMultiChoice) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		// Checks the stored row and scrolls the list to it.
		if (mIsSingleChoice) {
			mListView.setItemChecked(mCheckedItem, true);
			mListView.setSelection(mCheckedItem);
		}

	}

	public NubiaAlertDialog setMyItems(int itemsId,
			final OnClickListener listener) {
		// Clears single choice only, so the plain row layout is used unless a multi-choice setter
		// ran earlier.
		mIsSingleChoice = false;
		mOnClickListener = listener;
		mItems = mContext.getResources().getTextArray(itemsId);

		return this;
	}

	public NubiaAlertDialog setMyItems(CharSequence[] items,
			final OnClickListener listener) {
		mIsSingleChoice = false;
		mOnClickListener = listener;
		mItems = items;

		return this;
	}

	public NubiaAlertDialog setDismissItemClick(boolean dismiss) {
		mIsDiaDisItemClick = dismiss;
		return this;
	}

	public NubiaAlertDialog setMyCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		return this;
	}

	/**
	 * Kept in a field and also passed to the base dialog, which calls it on cancel.
	 */
	public NubiaAlertDialog setMyOnCancelListener(OnCancelListener onCancelListener) {

		mOnCancelListener = onCancelListener;
		super.setOnCancelListener(mOnCancelListener);
		return this;
	}

	/**
	 * Returns the same instance; nothing is built until show().
	 */
	public NubiaAlertDialog mycreate() {
		return this;
	}

	@Override
	public void show() {
		// apply() must come first because it installs mView with setView; the window is resized
		// only after the base show.
		apply();
		super.show();
		resetShowWindowAttributes(getWindow());
	}

	/**
	 * Skips apply() and the window resize, so recorded title, message, items and buttons are
	 * applied only if show() has run before.
	 */
	public void myShow() {
		super.show();
	}

	private LinearLayout mTopPanel;
	private LinearLayout mTitleTemplate;
	private ImageView mIconView;
	private TextView mTitleView;
	private ScrollView mScrollView;
	private LinearLayout mContentPanel;
	private TextView mMessageView;
	private FrameLayout mCustomPanel;
	private FrameLayout mCustomView;
	private LinearLayout mButtonLayout;
	private Button mButtonPositive;
	private Button mButtonNegative;
	private Button mButtonNeutral;

	/**
	 * Returns whether any title is shown; a custom title view takes priority over the text title
	 * and icon.
	 */
	private boolean setupTitle() {
		boolean hasTitle = true;

		if (mCustomTitleView != null) {
			// Add the custom title view directly to the topPanel layout
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// The parent check stops a second show() from adding the same view again, which would
			// throw because the view already has a parent.
			if (mCustomTitleView.getParent() == null) {
				mTopPanel.addView(mCustomTitleView, 0, lp);
			}

			// Hide the title template
			mTitleTemplate.setVisibility(View.GONE);
		} else {
			// Only set the title if it is valid
			hasTitle = !TextUtils.isEmpty(mTitleCharSequence);
			// A null or empty title hides the title template, the icon and the whole top panel.
			if (hasTitle) {
				mTitleView.setText(mTitleCharSequence);
				// Use a user-supplied icon if there is one, otherwise hide
				// the icon view.
				if (mIconId != 0) {
					// A resource id takes priority over a drawable set with setMyIcon.
					mIconView.setImageResource(mIconId);
				}

				else if (mIcon != null) {
					mIconView.setImageDrawable(mIcon);
				} else {
					// Apply the padding from the icon to ensure the title is
					// aligned correctly.

					mTitleView.setPadding(mIconView.getPaddingLeft(),
							mIconView.getPaddingTop(),
							mIconView.getPaddingRight(),
							mIconView.getPaddingBottom());
					mIconView.setVisibility(View.GONE);
				}

			} else {
				// Hide the title template
				mTitleTemplate.setVisibility(View.GONE);
				mIconView.setVisibility(View.GONE);
				mTopPanel.setVisibility(View.GONE);
			}

		}

		return hasTitle;
	}

	/**
	 * Each message carries the button's listener as its obj; a message is sent even when that
	 * listener is null, so the dismiss still follows.
	 */
	private final View.OnClickListener mButtonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Message m = null;
			if (v == mButtonPositive) {
				m = mHandler.obtainMessage(BUTTON_POSITIVE,
						mPositiveButtonListener);
			} else if (v == mButtonNegative) {
				m = mHandler.obtainMessage(BUTTON_NEGATIVE,
						mNegativeButtonListener);
			} else if (v == mButtonNeutral) {
				m = mHandler.obtainMessage(BUTTON_NEUTRAL,
						mNeutralButtonListener);
			}
			// m stays null only for a view that is none of the three buttons, and then no dismiss
			// is queued either.
			if (m != null) {
				m.sendToTarget();
			}

			// Post a message so we dismiss after the above handlers are
			// executed
			if (m!=null&&mDismissOnBtn){
				mHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
			}
		}
	};

	/**
	 * The button constants are negative and MSG_DISMISS_DIALOG is 1, so the what values never
	 * clash.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				// The listener receives the button constant from what as its which argument.
				DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) msg.obj;
				if (listener != null) {
					listener.onClick(NubiaAlertDialog.this, msg.what);
				}
				break;
			case MSG_DISMISS_DIALOG:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	private boolean setupButtons() {
		// Each shown button sets one bit; positive and negative together give 3, which matches no
		// single bit, so no button is centred.
		int BIT_BUTTON_POSITIVE = 1;
		int BIT_BUTTON_NEGATIVE = 2;
		int BIT_BUTTON_NEUTRAL = 4;
		int whichButtons = 0;
		// TextUtils.isEmpty treats null and zero-length text alike.
		if (TextUtils.isEmpty(mButtonPositiveText)) {
			mButtonPositive.setVisibility(View.GONE);
		} else {
			mButtonPositive.setText(mButtonPositiveText);
			mButtonPositive.setVisibility(View.VISIBLE);

			// The same handler is set on every apply, so showing the dialog again does not stack
			// listeners.
			mButtonPositive.setOnClickListener(mButtonHandler);

			whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
		}

		if (TextUtils.isEmpty(mButtonNegativeText)) {
			mButtonNegative.setVisibility(View.GONE);
		} else {
			mButtonNegative.setText(mButtonNegativeText);
			mButtonNegative.setVisibility(View.VISIBLE);

			mButtonNegative.setOnClickListener(mButtonHandler);

			whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
		}

		if (TextUtils.isEmpty(mButtonNeutralText)) {
			mButtonNeutral.setVisibility(View.GONE);
		} else {
			mButtonNeutral.setText(mButtonNeutralText);
			mButtonNeutral.setVisibility(View.VISIBLE);

			mButtonNeutral.setOnClickListener(mButtonHandler);

			whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
		}
		if ((mPositiveFlag == true) && (mNegativeFlag == true)) {
			mButtonNegative
					.setBackgroundResource(R.drawable.nubia_dialog_left_btn_default_material);
			mButtonPositive
					.setBackgroundResource(R.drawable.nubia_dialog_right_btn_default_material);
		}
		if (shouldCenterSingleButton(mContext)) {
			/*
			 * If we only have 1 button it should be centered on the layout and
			 * expand to fill 50% of the available space.
			 */
			if (whichButtons == BIT_BUTTON_POSITIVE) {
				centerButton(mButtonPositive);
			} else if (whichButtons == BIT_BUTTON_NEGATIVE) {
				centerButton(mButtonNegative);
			} else if (whichButtons == BIT_BUTTON_NEUTRAL) {
				centerButton(mButtonNeutral);
			}
		}
		return whichButtons != 0;
	}

	/**
	 * If the theme does not define the attribute, outValue keeps data 0 and this returns false.
	 */
	private static boolean shouldCenterSingleButton(Context context) {
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.alertDialogCenterButtons,
				outValue, true);
		return outValue.data != 0;
	}

	/**
	 * Assumes the button sits directly in a LinearLayout; the cast fails otherwise.
	 */
	private void centerButton(Button button) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
				.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.weight = 0.5f;
		button.setLayoutParams(params);
	}

	private void setupContent() {
		// Only null hides the message; unlike the title, an empty message keeps its panel visible.
		if (mMessageCharSequence != null) {
			mMessageView.setText(mMessageCharSequence);
		} else {
			mMessageView.setVisibility(View.GONE);
			mContentPanel.setVisibility(View.GONE);
		}
		if (mItems != null) {
			// The old list is removed before a new one is built, so repeated shows do not stack
			// lists in the frame.
			if (mListView != null) {
				mCustomView.removeView(mListView);
			}
			createListView(mItems);
			mCustomView.addView(mListView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else if (!mIsSetView) {
			// The custom panel is hidden only when there are neither list items nor a view from
			// setMyView.
			mCustomPanel.setVisibility(View.GONE);
		}

	}

	private void apply() {
		// The title, content and buttons are filled before setView installs the tree.
		setupTitle();
		setupContent();
		setupButtons();
		if (mView != null) {
			super.setView(mView);
		}
	}
}
