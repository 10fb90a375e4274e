/*
 * A ScrollView that gives up vertical drags to a grid or list inside a FindCategoryFragment once a
 * tab layout reaches this view's top. onInterceptTouchEvent tracks down and move positions and
 * checks whether the inner grid sits at its first row. It also compares the tab layout's screen y
 * with its own, and from that sets isSlideable. While isSlideable is false it stops intercepting,
 * so the inner list gets the touches, and onTouchEvent swallows any that still arrive. Flings are
 * disabled, and isAntiDither with lastScrollY records the downward drag that turns scrolling back
 * on.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.dradaria.music.FindCategoryFragment;
import cn.dradaria.music.util.BeanLog;

public class MyScrollView extends ScrollView {

	/**
	 * Cleared on an upward drag when the tab layout's top meets this view's top; set again on a
	 * downward drag when the inner grid is at its top.
	 */
	public boolean isSlideable = true;
	/**是否消抖*/
	public boolean isAntiDither = false;
	/**最后一次滚动的位置*/
	public int lastScrollY = 0;

	/**
	 * True when the grid's first child is less than 10 px above the grid's top; for example, grid
	 * at 300 and child at 295 gives 5, so true, while a child at 280 gives 20, so false.
	 */
	public boolean isChildViewItemSlideToTop = true;

	public RelativeLayout mTabLayout = null;

	/**
	 * Must be set before the first touch, since every intercepted event calls
	 * getCurrentAbsListView on it; mTabLayout likewise has to be set before move events arrive.
	 */
	public FindCategoryFragment mParent = null;

	private int LastDownY = 0;

	private int LastMoveY = 0;

	private boolean lastEventIsDown = false;

	public MyScrollView(Context context) {
		super(context);

	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Left empty, so lifting the finger after a fast drag starts no momentum scroll.
	 */
	@Override
	public void fling(int velocityY) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		BeanLog.d("MyScrollView", "onTouchEvent() arg0=" + arg0);
		BeanLog.d("MyScrollView", "onTouchEvent() isSlideable=" + isSlideable);
		
		//Part do anti-shake
		if (arg0.getAction() == MotionEvent.ACTION_MOVE) {
			// A move whose y is smaller than the last move's (finger going up) clears
			// isAntiDither.
			if ((int) arg0.getY() < LastMoveY) {
				BeanLog.d("MyScrollView", "isAntiDither=false");
				isAntiDither = false;
			}
			LastMoveY = (int) arg0.getY();
		}

		// Returning true while isSlideable is false consumes the event without scrolling.
		if (isSlideable) {
			// 如果允许滑动
			return super.onTouchEvent(arg0);
		} else {
			// 禁用ScrollView的触屏事件
			return true;
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		AbsListView mAbsListView = mParent.getCurrentAbsListView();
		
		//Part do anti-shake
		isAntiDither = false;
		
		if (mAbsListView != null) {
			BeanLog.d("MyScrollView", "onInterceptTouchEvent() aa getFirstVisiblePosition=" + mAbsListView.getFirstVisiblePosition());

			// check whether the grid's first item is close to the grid's top
			if (mAbsListView instanceof android.widget.GridView) {
				View child = mAbsListView.getChildAt(0);
				if (child != null) {
					int[] posList = new int[2];
					int[] posItem = new int[2];
					mAbsListView.getLocationOnScreen(posList);
					child.getLocationOnScreen(posItem);
					BeanLog.d("MyScrollView", "onInterceptTouchEvent() posList.y=" + posList[1]);
					BeanLog.d("MyScrollView", "onInterceptTouchEvent() posItem.y=" + posItem[1]);
					// For example, grid at y 300 with first child at 295 gives 5, under 10, so the
					// grid counts as at its top.
					if (posList[1] - posItem[1] < 10) {
						isChildViewItemSlideToTop = true;
					} else {
						isChildViewItemSlideToTop = false;
					}
				}

			}
		}

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			LastDownY = (int) ev.getY();
			lastEventIsDown = true;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Finger moved up since the down event; only the first move after a down reaches this
			// test, because lastEventIsDown is cleared below.
			if (lastEventIsDown && (int) ev.getY() < LastDownY) {
				if (isChildViewItemSlideToTop && isSlideable) {
					int[] posList = new int[2];
					int[] posItem = new int[2];
					mTabLayout.getLocationOnScreen(posList);
					this.getLocationOnScreen(posItem);
					BeanLog.d("MyScrollView", "11 mTabLayout.y=" + posList[1]);
					BeanLog.d("MyScrollView", "11 mScrollView.y=" + posItem[1]);
					// Equal screen y means the tab layout has reached this view's top, so from
					// here the scroll view stops intercepting.
					if (posList[1] == posItem[1]) {
						isSlideable = false;
					}
				}

			} else if (lastEventIsDown && (int) ev.getY() > LastDownY
					&& isChildViewItemSlideToTop && !isSlideable) {
				int[] posList = new int[2];
				int[] posItem = new int[2];
				mTabLayout.getLocationOnScreen(posList);
				this.getLocationOnScreen(posItem);
				BeanLog.d("MyScrollView", "22 mTabLayout.y=" + posList[1]);
				BeanLog.d("MyScrollView", "22 mScrollView.y=" + posItem[1]);

				BeanLog.d("MyScrollView", "getScrollY()=" + this.getScrollY());
				
				//Part do anti-shake
				isAntiDither = true;
				// Records the scroll offset at which scrolling was turned back on.
				this.lastScrollY = this.getScrollY();

				if (posList[1] == posItem[1]) {
					isSlideable = true;
				}
			}
			
			//Part do anti-shake
			LastMoveY = (int)ev.getY();
			// Cleared after one move, so only the first move following a down decides the switch.
			lastEventIsDown = false;
			
		} else {
			lastEventIsDown = false;
		}

		BeanLog.d("MyScrollView", "onInterceptTouchEvent() isSlideable=" + isSlideable);
		
		BeanLog.d("MyScrollView", "onInterceptTouchEvent() isChildViewItemSlideToTop=" + isChildViewItemSlideToTop);
		if (isSlideable) {
			// 这个Item可以滚动
			if (mAbsListView != null) {
				// Resets the inner list's own view scroll offset while the outer view scrolls.
				mAbsListView.scrollTo(0, 0);
			}
			BeanLog.d("MyScrollView", "onInterceptTouchEvent() 11 super.onInterceptTouchEvent(ev)");
			boolean ret = super.onInterceptTouchEvent(ev);

			BeanLog.d("MyScrollView", "onInterceptTouchEvent() 22 super.onInterceptTouchEvent(ev)");
			return ret;

		} else {
			// Not intercepting lets the inner list receive the gesture.
			return false;
		}
	}

}
