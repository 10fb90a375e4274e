/*
 * Extends a ListView with pull-up-to-load at its bottom: a footer inflated in init is hidden by a
 * negative top padding equal to its measured height, and is revealed as the user drags upward past
 * the last item. onScroll records whether the last data item is visible and whether the items fill
 * the view. onTouchEvent uses that to drive a state machine, and changeHeaderViewByState redraws
 * the footer for each state. Releasing past the threshold calls the OnRefreshListener, and the
 * owner must then call onRefreshComplete or refreshLastLine, because no touch event leaves
 * REFRESHING.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class ScrollRefreshListView extends ListView implements
        AbsListView.OnScrollListener {
    private static final String TAG = "ScrollRefreshListView";
    /**
     * Values of state. It starts at DONE in init; REFRESHING and LAST_LOADED are left only through
     * the public calls onRefreshComplete or refreshLastLine.
     */
    private static final int RELEASE_To_REFRESH = 0;
    private static final int PULL_To_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;
    private static final int LOADING = 4;
    private static final int LAST_LOADED = 5;
    /**
     * Divides finger travel into footer reveal: with a 60 px footer, an upward drag of 90 px sets
     * the padding to -60 + 30 = -30, and 180 px reaches the release threshold.
     */
    private static final int RATIO = 3;
    private LayoutInflater inflater;
    private LinearLayout footerView;
    private TextView tipsTextview;
    private View mLine;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private RotateAnimation animation;
    private RotateAnimation reverseAnimation;
    /**
     * True once startY has been taken for the current gesture; cleared on ACTION_UP and
     * ACTION_CANCEL.
     */
    private boolean isRecored;
    private int headContentWidth;
    /**
     * Measured before layout; the height is both the hidden offset and the drag distance, after
     * RATIO, needed to reach RELEASE_To_REFRESH.
     */
    private int headContentHeight;
    private int startY;
    private int state;
    /**
     * Set when PULL_To_REFRESH passes to RELEASE_To_REFRESH, so that a later return to
     * PULL_To_REFRESH plays the reverse arrow rotation once.
     */
    private boolean isBack;
    /**
     * Used to turn adapter positions into data item counts; the header count is refreshed on every
     * scroll, but the footer count is read only in init, after footerView has been added.
     */
    private int mHeaderviewsCount = 0;
    private int mFooterviewsCount = 0;
    private OnRefreshListener refreshListener;
    private boolean isRefreshable;
    private String mPullToRefresh;
    private String mReleaseToRefresh;

    private String mRefreshing;
    // Text shown when there is no more data
    private String mNoMoreData = null;
    /**
     * lastVisibleItemIndex equals totalCount when the last data item is on screen; onTouchEvent
     * starts a pull only when that holds and mCanLoadMore is true.
     */
    private int lastVisibleItemIndex;
    private int totalCount;
    private boolean mCanLoadMore = false;
    public ScrollRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public ScrollRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Order matters: the footer must be measured before its negative padding can hide it, and
     * added before getFooterViewsCount is read so that the count includes it.
     */
    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        footerView = (LinearLayout) inflater.inflate(R.layout.listview_head,
                null);
        arrowImageView = (ImageView) footerView
                .findViewById(R.id.head_arrowImageView);
        arrowImageView.setMinimumWidth(70);
        arrowImageView.setMinimumHeight(50);
        progressBar = (ProgressBar) footerView
                .findViewById(R.id.head_progressBar);
        tipsTextview = (TextView) footerView.findViewById(R.id.head_tipsTextView);
        mLine = footerView.findViewById(R.id.line);
        measureView(footerView);
        headContentHeight = footerView.getMeasuredHeight();
        headContentWidth = footerView.getMeasuredWidth();
        footerView.setPadding(0, -1 * headContentHeight, 0, 0);
        footerView.invalidate();

        BeanLog.v(TAG, "width:" + headContentWidth + " height:"
                + headContentHeight);
        addFooterView(footerView, null, false);
        setOnScrollListener(this);

        mReleaseToRefresh = context.getString(R.string.release_to_refresh);
        mPullToRefresh = context.getString(R.string.pull_to_refresh);
        mRefreshing = context.getString(R.string.refreshing);

        // The arrow turns to -180 degrees about its centre when the release threshold is reached,
        // and turns back with reverseAnimation; fill-after keeps the rotated pose between
        // animations.
        animation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(true);

        reverseAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(200);
        reverseAnimation.setFillAfter(true);

        state = DONE;
        // Pulling stays off until a listener is set or setRefreshListener(true) is called.
        isRefreshable = false;
        mHeaderviewsCount = getHeaderViewsCount();
        mFooterviewsCount = getFooterViewsCount();
        BeanLog.d("MyListView", "mHeaderviewsCount = " + mHeaderviewsCount
                + ",mFooterviewsCount = " + mFooterviewsCount);
        mNoMoreData = context.getString(R.string.no_more_data);
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        mHeaderviewsCount = getHeaderViewsCount();
        // Example: firstVisibleItem 5, visibleItemCount 6, totalItemCount 11, with no headers and
        // one footer, gives lastVisibleItemIndex 10 and totalCount 10, so the last data item is
        // visible.
        lastVisibleItemIndex = firstVisibleItem + visibleItemCount
                - mHeaderviewsCount - mFooterviewsCount;
        totalCount = totalItemCount - mHeaderviewsCount - mFooterviewsCount;
        BeanLog.d("MyListView ", "onScroll " + firstVisibleItem + "," + visibleItemCount + "," + totalItemCount);
        BeanLog.d("MyListView", "onScroll childCount = " + totalCount);
        // Only allow loading more when the items fill the whole view
        if (totalCount > 0) {
            // Estimates the content height as the first visible child's height times the item
            // count; with 100 px rows, 5 items and an 800 px view, 500 < 800, so pulling stays
            // off.
            if (view.getChildAt(0).getHeight() * totalCount >= view.getHeight())
                mCanLoadMore = true;
            else
                mCanLoadMore = false;
        } else {
            mCanLoadMore = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no children, the event is consumed without reaching ListView; otherwise the state
        // logic runs first and ListView still handles the event for normal scrolling.
        if (getChildCount() > 0) {
            if (isRefreshable) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // startY is taken on press only when the list is already at the bottom;
                        // otherwise ACTION_MOVE takes it once the bottom is reached during the
                        // gesture.
                        if (lastVisibleItemIndex == totalCount && !isRecored && mCanLoadMore) {
                            isRecored = true;
                            startY = (int) ev.getY();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A release in PULL_To_REFRESH falls back to DONE and hides the footer;
                        // only RELEASE_To_REFRESH starts a refresh, switching the footer to the
                        // spinner before the listener is called.
                        if (state != REFRESHING && state != LOADING) {
                            int tempState = state;
                            if (state == PULL_To_REFRESH) {
                                state = DONE;
                                changeHeaderViewByState();

                            }
                            if (state == RELEASE_To_REFRESH) {
                                state = REFRESHING;
                                changeHeaderViewByState();
                                refresh();
                            }
                        }
                        isRecored = false;
                        isBack = false;

                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture drops an unfinished pull but leaves REFRESHING in
                        // place.
                        if (state == PULL_To_REFRESH || state == RELEASE_To_REFRESH) {
                            state = DONE;
                            changeHeaderViewByState();
                        }
                        isRecored = false;
                        isBack = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // If the items do not fill the view, moves go straight to ListView.
                        if (!mCanLoadMore) {
                            break;
                        }
                        int tempY = (int) (ev.getY());
                        if (!isRecored && lastVisibleItemIndex <= totalCount) {
                            if (lastVisibleItemIndex == totalCount) {
                                isRecored = true;
                                startY = tempY;
                            }
                        }

                        // The checks below run in sequence, so a state entered here still gets its
                        // padding update in the same move; startY - tempY is the upward drag in
                        // pixels, and LAST_LOADED matches no branch, so the footer stays as it is.
                        if (state != REFRESHING && isRecored && state != LOADING) {
                            if (state == RELEASE_To_REFRESH) {
                                // Keeps the last data item selected so that the list stays pinned
                                // to the bottom while the footer grows.
                                setSelection(lastVisibleItemIndex - 1);
                                // Dropping back below the threshold returns to PULL_To_REFRESH;
                                // dragging back to or below the start point hides the footer.
                                if (((startY - tempY) / RATIO < headContentHeight) && (startY - tempY) > 0) {
                                    state = PULL_To_REFRESH;
                                    changeHeaderViewByState();
                                } else if (startY - tempY <= 0) {
                                    state = DONE;
                                    changeHeaderViewByState();
                                } else {
                                    BeanLog.d("MyListView ", "ACTION_MOVE 12");
                                    // 不用进行特别的操作，只用更新paddingTop的值就行了
                                }
                            }

                            if (state == PULL_To_REFRESH) {
                                setSelection(lastVisibleItemIndex - 1);
                                // Example: with a 60 px footer, a 180 px drag gives 180 / 3 = 60,
                                // which reaches RELEASE_To_REFRESH.
                                if ((startY - tempY) / RATIO >= headContentHeight) {
                                    state = RELEASE_To_REFRESH;
                                    isBack = true;
                                    changeHeaderViewByState();
                                } else if (startY - tempY <= 0) {
                                    state = DONE;
                                    changeHeaderViewByState();
                                }
                            }

                            if (state == DONE) {
                                if (startY - tempY > 0) {
                                    state = PULL_To_REFRESH;
                                    changeHeaderViewByState();
                                }
                            }

                            // Reveals the footer by a third of the drag; the padding reaches 0
                            // exactly at the threshold and becomes positive past it in
                            // RELEASE_To_REFRESH.
                            if (state == PULL_To_REFRESH) {
                                footerView.setPadding(0, -1 * headContentHeight
                                        + (startY - tempY) / RATIO, 0, 0);
                            }

                            if (state == RELEASE_To_REFRESH) {
                                footerView.setPadding(0, (startY - tempY)
                                        / RATIO - headContentHeight, 0, 0);
                            }
                        }

                        break;
                }
            }
            return super.onTouchEvent(ev);
        }
        return true;
    }

    /**
     * Updates the footer widgets to match state without changing state itself; visibility is set
     * per case, so a widget a case does not touch keeps whatever the previous state left.
     */
    private void changeHeaderViewByState() {
        switch (state) {
            case RELEASE_To_REFRESH:
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.VISIBLE);
                tipsTextview.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(animation);
                tipsTextview.setText(mReleaseToRefresh);
                break;

            case PULL_To_REFRESH:
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                tipsTextview.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.VISIBLE);
                // 是由RELEASE_To_REFRESH状态转变来的
                if (isBack) {
                    isBack = false;
                    arrowImageView.clearAnimation();
                    arrowImageView.startAnimation(reverseAnimation);
                    tipsTextview.setText(mPullToRefresh);
                } else {
                    tipsTextview.setText(mPullToRefresh);
                }
                break;

            case REFRESHING:
                BeanLog.v(TAG, "REFRESHING...");
                // Zero padding shows the whole footer while the listener's work runs.
                footerView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.GONE);
                tipsTextview.setText(mRefreshing);
                break;
            case DONE:
                BeanLog.v(TAG, "DONE");
                // Hides the footer again with the same negative padding used in init.
                footerView.setPadding(0, -1 * headContentHeight, 0, 0);
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                arrowImageView.setImageResource(R.drawable.z_arrow_up);
                tipsTextview.setText(mPullToRefresh);
                break;
            case LAST_LOADED:
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                arrowImageView.setImageResource(R.drawable.z_arrow_up);
                // Padding is left as the previous state set it; only the divider line and the
                // no-more-data text are shown.
                mLine.setVisibility(View.VISIBLE);
                tipsTextview.setText(mNoMoreData);
                break;

            default:
                break;
        }
    }

    /**
     * Setting a listener also enables pulling; setRefreshListener turns pulling on or off without
     * touching the listener.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        isRefreshable = true;
    }

    public void setRefreshListener(boolean enable) {
        isRefreshable = enable;
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Call this when the listener's work ends: it returns to DONE, hiding the footer and allowing
     * the next pull, and it is the only way out of LAST_LOADED.
     */
    public void onRefreshComplete() {
        BeanLog.d(TAG, "onRefreshComplete");
        state = DONE;
        changeHeaderViewByState();
    }

    /**
     * Shows the no-more-data footer; while the state is LAST_LOADED, moves start no new pull.
     */
    public void refreshLastLine() {
        state = LAST_LOADED;
        changeHeaderViewByState();
    }

    private void refresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Measures a view that has no parent yet, so its height is known in init: the width gets no
     * parent limit, and the height is exact for a positive layout height and otherwise left to the
     * content.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
}
