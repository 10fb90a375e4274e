/*
 * Draws a vertical index bar of letters and turns touches on it into a letter choice. The touch Y
 * position is mapped to an entry, that entry is shown in a popup centered in the window and passed
 * to a listener, and a return of true makes it the highlighted entry. drawLetter chooses the
 * active array `temp` from the view height and the hot flag, and touch mapping, `getSingleHeight`
 * and `setCurrentLetter` all index that same array, so they follow the latest draw. Lifting or
 * cancelling a touch, and any window focus change, report null to the listener; on lift or cancel
 * the popup is also dismissed after a delay.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.music.preset.R;

public class NubiaCharacterListView extends View{

	protected String[] letters_normal = new String[] { "#", "A", "B", "C", "D", "E", "F", "G", "H",
												"I", "J", "K", "L", "M", "N", "O", "P", "Q",
												"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Reduced list drawn on short views; its "•" entries are drawn but the touch check in
	 * dispatchTouchEvent never lets them be chosen.
	 */
	private String[] letters_trim = new String[]   { "#", "A", "•", "D", "•", "G", "•", "J", "•", "M", "•",
													"P", "•", "S", "•", "V", "•", "Z" };

	protected String[] hot_letters_normal = new String[]{"热","#", "A", "B", "C", "D", "E", "F", "G", "H",
													"I", "J", "K", "L", "M", "N", "O", "P", "Q",
													"R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	
	protected String[] hot_letters_trim = new String[]{"热","#", "A", "B", "C", "D", "E", "F", "G", "H",
														"I", "J", "K", "L", "M", "N", "O", "P", "Q",
														"R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	/**
	 * Array in use, and the one mChoose indexes; it stays letters_normal until the first
	 * drawLetter call replaces it.
	 */
	private String[] temp = letters_normal;

	OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	private boolean bHotLetterEnabled = false;

	/**
	 * -1 means nothing is highlighted.
	 */
	protected int mChoose = -1;
	protected Paint mPaintTxt = new Paint();
	

	protected void drawViewBackground(Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#7ff0f0f0"));
		RectF rectF = new RectF();
		rectF.set(0, 0,this.getWidth(), this.getHeight());
		canvas.drawRect(rectF, paint);
	}

	/**
	 *视图高度低于该值时使用精简字母表绘制。
	 */
	private final int BOUNDS = (int)(85*9.54f);
	/**
	 * Each entry gets an equal cell of height/length pixels, and its baseline sits at the cell
	 * bottom raised by a tenth of a cell. With height 900 and 27 entries, a cell is 33.3 px and
	 * entry 0 draws at y 30.0.
	 */
	protected void drawLetter(Canvas canvas) {
			// BOUNDS is 810 (85*9.54=810.9, truncated), so a 700 px tall view uses the trimmed
			// list.
			if(this.getHeight()<BOUNDS){
				temp = bHotLetterEnabled?hot_letters_trim:letters_trim;
			}else{
				temp = bHotLetterEnabled?hot_letters_normal:letters_normal;
			}

			float singleHeight = getSingleHeight();

			for (int i = 0; i < temp.length; i++) {
				mPaintTxt.setColor(0xff8c8c8c);
				mPaintTxt.setTypeface(Typeface.DEFAULT);
				mPaintTxt.setAntiAlias(true);
				mPaintTxt.setTextSize(getResources()
						.getDimensionPixelSize(R.dimen.ark_24_px));
				int width = this.getWidth();

				float letterXLeft = width / 2
						- (mPaintTxt.measureText(temp[i]) / 2.0f);
				float letterYBaseLine = i*singleHeight +singleHeight;  

				if (i == mChoose) {
					mPaintTxt.setColor(Color.parseColor("#ff00bdff"));
					mPaintTxt.setFakeBoldText(true);
				}
				//使字母在排列时做一个微调，保证居中显示。若个别手机中不美观，可修改教小字段
				canvas.drawText(temp[i], letterXLeft, letterYBaseLine-(singleHeight/10),
						mPaintTxt);
				// The paint is reset after every entry so the highlight colour and fake bold never
				// carry over to the next entry.
				mPaintTxt.reset();
			}
	}

	public void setHotLetterEnable(boolean bhotLetter) {
		bHotLetterEnabled = bhotLetter;
	}

	 /**
	  * Uses whichever array `temp` currently holds, so the result changes after a draw switches
	  * between lists.
	  */
	 public float getSingleHeight(){
		return (float)this.getHeight()/temp.length;
	 }
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (onTouchingLetterChangedListener != null)
			onTouchingLetterChangedListener.onTouchingLetterChanged(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawLetter(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = mChoose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// Truncating y scaled to the entry count gives the entry index: y 450 on a 900 px view
		// with 27 entries gives 13.5, so c is 13, which is "M". A y below 0 by less than one cell
		// also truncates to 0, and a y past the bottom gives c ≥ length, which the range check
		// filters out.
		final int c = (int) (y / getHeight() * temp.length);
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			hidePopupWindow();
			if (listener != null)
				listener.onTouchingLetterChanged(null);
			postInvalidate();
			break;

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			boolean flag  = false;
			if (oldChoose != c) {
				if (listener != null) {
					if (c >= 0 && c < temp.length) {
							// Accepts "#", "热" and anything sorting at or after "A", but never
							// "•".
							flag = ( temp[c].compareTo("A") >= 0 && !temp[c].equals("•") )||
									(temp[c].equals("#") && !temp[c].equals("•"))||
									(temp[c].equals("热") && !temp[c].equals("•"))? 
									true:false;

						if (flag) {
							showPopupWindow(temp[c]);
							// The popup is shown even if the listener rejects the entry; mChoose
							// changes only on acceptance. A MOVE redraws here, while a DOWN always
							// redraws below.
							if (true == listener.onTouchingLetterChanged(temp[c])) {
								mChoose = c;
								if (action == MotionEvent.ACTION_MOVE) {
									postInvalidate();
								}
							}
						}
					}
				}
			}
			if (action == MotionEvent.ACTION_DOWN) {
				postInvalidate();
			}
			break;
		}
		return true;
	}

	 public void setCurrentLetter(String text) {
			// Returns without change for null, or when text already equals the highlighted entry
			// or its lowercase form.
			if (text == null || (mChoose != -1 && mChoose < temp.length && (text
					.equals(temp[mChoose].toLowerCase()) || text.equals(temp[mChoose])))){
				return;
			}
			// With the hot entry enabled, "热" selects index 0 directly.
			if (bHotLetterEnabled && text.equals(hot_letters_normal[0])) {
				mChoose = 0;
				postInvalidate();
			} else {
				for (int i = 0; i < temp.length; i++) {
					// Matches exact or lowercase form, so "b" highlights "B"; if no entry matches,
					// mChoose is left as it was.
					if (text.equals(temp[i].toLowerCase()) || text.equals(temp[i])) {
						mChoose = i;
						postInvalidate();
						break;
					}
				}
			}
	 }

	public NubiaCharacterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Each constructor builds the same popup; it is not focusable, so it does not take input
		// focus, and it is set to accept touches outside itself.
		final View v = inflater.inflate(R.layout.nubia_res_letterdialog, null);
		mPopupText = ((TextView)v.findViewById(R.id.nubia_res_lettertext));
		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setFocusable(false);
		mPopup.setOutsideTouchable(true);
	}

	public NubiaCharacterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View v = inflater.inflate(R.layout.nubia_res_letterdialog, null);
		mPopupText = ((TextView)v.findViewById(R.id.nubia_res_lettertext));
		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setFocusable(false);
		mPopup.setOutsideTouchable(true);
	}

	public NubiaCharacterListView(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View v = inflater.inflate(R.layout.nubia_res_letterdialog, null);
		mPopupText = ((TextView)v.findViewById(R.id.nubia_res_lettertext));
		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setFocusable(false);
		mPopup.setOutsideTouchable(true);
	}

	private PopupWindow mPopup = null;
	private TextView mPopupText = null;
	/**
	 * Centered in the window this view is attached to, since this view is the anchor.
	 */
	private void showPopupWindow(String s){
		if (mPopup != null) {
			mPopupText.setText(s);
			mPopupText.setText(s);
			mPopup.showAtLocation(this, Gravity.CENTER,0,0);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Dismissed on detach so the popup does not stay open once the view has left its window.
		if (mPopup != null) {
			mPopup.dismiss();
		}
		super.onDetachedFromWindow();
	}

	private void hidePopupWindow() {
	        Handler handler = getHandler();
	        // The dismissal is posted 300 ms later, so the last letter stays visible briefly after
	        // the finger lifts.
	        handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                if (mPopup != null) {
	                    mPopup.dismiss();
	                }
	            }
	        }, 300);
	}
	 
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		// Only one listener is kept; a new call replaces the previous one, and null is allowed
		// because every caller checks for it.
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 *触摸选中的字母变化时回调，返回true表示接受该字母。
	 */
	public interface OnTouchingLetterChangedListener {
		/**
		 * s is null when a touch ends or the window focus changes; the return value only affects
		 * non-null calls from touches.
		 */
		public boolean onTouchingLetterChanged(String s);
	}
}
