/*
 * Base fragment for a paged grid whose data is fetched by subclasses, with an empty-state view
 * that shows loading, no-data, error or no-network messages. A subclass assigns mGridAdapter,
 * overrides loadData to start a fetch, and reports back through onComplete or onError; onError
 * turns the result into a State and queues a message on mHandler, which redraws the empty view.
 * onResume starts the first load and registers a receiver for connectivity broadcasts that onPause
 * unregisters. A scroll listener asks for the next page once the user passes the middle of the
 * grid, and pauses image work while the grid is moving.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.EmptyViewLayout;

public abstract class BaseGridFragment extends Fragment {
    private static final String TAG_LOG = "BaseGridFragment";
    private static final int IMAGE_SIZE = 30;

    /**
     * Message codes understood by mHandler, each mapped to one of the show methods below.
     */
    private static final int SHOW_NETWORK_DISCONNECTED = 0;
    private static final int SHOW_LOADING = 1;
    private static final int SHOW_LOAD_AGAIN = 2;
    private static final int SHOW_NO_DATA = 3;

    protected static final int mNumberPerPage = 20;
    protected int mPageNumber = 1;
    protected int mTotalItemCount;
    protected int mCurrentItemIndex;
    protected int mTotalCount;

    protected MusicImageManager2 mImageManager;
    protected EmptyViewLayout mEmptyView;
    protected GridView mGridView;
    protected Context mContext;
    
    protected String mDataEmpty;
    protected String mDataExceptionStr;
    protected BaseAdapter mGridAdapter;

    protected boolean mIsNetWorkAvail = false;
    protected boolean mIsScrollInMiddle = false;
    private boolean mIsRegisted = false;

    /**
     * IDLE until the first load; loading() and the scroll listener set LOADING, onComplete sets
     * LOAD_OK, and onError sets LOAD_NULL, NETWORK_UNAVAIL or LOAD_ERROR. Nothing here sets
     * LOAD_ALL, but while it is set, scrolling requests no more pages.
     */
    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL, LOAD_ALL
    }

    protected State mState = State.IDLE;

    /**
     * The Handler is built without an explicit Looper, so it binds to the creating thread's looper
     * and onError's empty-view updates run there instead of on the caller's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_NETWORK_DISCONNECTED:
                    showNetworkDisconnected();
                    break;
                case SHOW_LOADING:
                    showLoadingData();
                    break;
                case SHOW_LOAD_AGAIN:
                    showLoadAgain();
                    break;
                case SHOW_NO_DATA:
                    showNoData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On connect, a reload happens only when the last failure was NETWORK_UNAVAIL; other states
     * keep their current display. Disconnect only records the flag and shows a toast.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.d(TAG_LOG, "onReceive action = " + action);
            if (action.equals("preset.newwork_connected")) {
                BeanLog.d(TAG_LOG, "onReceive 2");
                mIsNetWorkAvail = true;
                ToastUtil.showMessage(mContext, R.string.network_connected);
                if (mState == State.NETWORK_UNAVAIL) {
                    loading();
                }
            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
                mIsNetWorkAvail = false;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemClick(position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept as the context for resources, toasts and receiver
        // registration.
        mContext = getActivity();
        // Image manager backed by the app's image cache directory; it is flushed in onPause and
        // closed in onDestroy.
        mImageManager = MusicImageManager2.newInstance(mContext,
                PathManager.getInstance(mContext).getCachePath(PathManager.PathTag.IMAGE), IMAGE_SIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.online_grid_fragment, container, false);
        mGridView = (GridView) layout.findViewById(R.id.online_chart_grid);
        mEmptyView = (EmptyViewLayout) layout.findViewById(R.id.empty_layout);
        // mGridAdapter must be assigned before this runs, since this is the only place it is
        // attached to the grid.
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(itemClickListener);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGridView.setOnScrollListener(mScrollListener);
        // The empty view's refresh button restarts the load from scratch through loading().
        mEmptyView.setRefreshListener(new EmptyViewLayout.RefreshClickListener() {
            @Override
            public void refreshData() {
                BeanLog.d(TAG_LOG, "refreshData");
                loading();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        BeanLog.d(TAG_LOG, "onResume mState = " + mState);
        // Views are rebuilt after the fragment returns, so the empty view is redrawn to match the
        // stored state; IDLE instead triggers the first load, and LOAD_OK or NETWORK_UNAVAIL leave
        // it as inflated.
        if (mState == State.IDLE) {
            loading();
        } else if (mState == State.LOADING) {
            showLoadingData();
        } else if (mState == State.LOAD_ERROR) {
            showLoadAgain();
        } else if (mState == State.LOAD_NULL) {
            showNoData();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("preset.newwork_connected");
        filter.addAction("preset.network_disconnected");
        // Registered on each resume and paired with the unregister in onPause.
        mContext.registerReceiver(mNetReceiver, filter);
        mIsRegisted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        BeanLog.d(TAG_LOG, "onResume ");
        if (mIsRegisted) {
            mContext.unregisterReceiver(mNetReceiver);
        }
        // Writes pending cached images out whenever the fragment leaves the foreground.
        mImageManager.flushCache();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageManager.closeCache();
        // Drops queued show messages so none of them touches views after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void loading() {
        // State is set before loadData so the scroll listener sees LOADING and does not request a
        // second page meanwhile.
        mState = State.LOADING;
        showLoadingData();
        loadData();
    }

    /**
     * Hook for subclasses: start the fetch here and finish by calling onComplete or onError.
     */
    protected void loadData() {

    }

    private void showLoadingData() {
        BeanLog.d(TAG_LOG, "showLoadingData ");
        // mEmptyView is null until onCreateView runs, so calls before that only change state and
        // draw nothing.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            mEmptyView.setEmptyText(getResources().getString(R.string.wait_loading));
            // The grid shows the empty view only while its adapter has no items, so these messages
            // stay hidden once data is present.
            mGridView.setEmptyView(mEmptyView);
        }
    }

    private void showNetworkDisconnected() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(getResources().getString(R.string.network_unavailable));
            mEmptyView.hideProgress();
            mGridView.setEmptyView(mEmptyView);
        }
    }

    protected void showLoadAgain() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            // Shows mDataExceptionStr, which is expected to be filled in by the subclass.
            mEmptyView.setEmptyText(mDataExceptionStr);
            mGridView.setEmptyView(mEmptyView);
        }
    }

    protected void showNoData() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(mContext.getResources().getString(R.string.no_data_tip));
            mGridView.setEmptyView(mEmptyView);
        }
    }

    protected void onComplete() {
        BeanLog.d("ArtistList", "onGetArtistInArea OK ");
        // Notifies the adapter directly rather than through mHandler, so the caller should be on
        // the thread that owns the grid.
        mState = State.LOAD_OK;
        mGridAdapter.notifyDataSetChanged();
    }

    protected void onError(int code, String reason) {
        // -800 maps to LOAD_NULL and the no-data tip, -900 to NETWORK_UNAVAIL and the network
        // message, which the connect broadcast can later retry; any other code is logged and shown
        // as a load error with a retry option.
        if (-800 == code) {
            mState = State.LOAD_NULL;
            mHandler.sendEmptyMessage(SHOW_NO_DATA);
        } else if (-900 == code) {
            mState = State.NETWORK_UNAVAIL;
            mHandler.sendEmptyMessage(SHOW_NETWORK_DISCONNECTED);
        } else {
            BeanLog.d(TAG_LOG, code + "," + reason);
            mState = State.LOAD_ERROR;
            mHandler.sendEmptyMessage(SHOW_LOAD_AGAIN);
        }
    }

    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The next page is requested on the first scroll state change after onScroll has
            // passed the midpoint. If mState is LOAD_ALL, the flag stays set and no further loads
            // happen; while a page is LOADING, it stays set until that page is in.
            if (mIsScrollInMiddle) {
                if (mState != State.LOAD_ALL && mState != State.LOADING) {
                    mState = State.LOADING;
                    loadData();
                    // Clearing the flag lets onScroll arm the next page request once the midpoint
                    // of the grown grid is passed again.
                    mIsScrollInMiddle = false;
                }
            }
            // Image work is paused during touch scrolling and flinging and resumed at rest, so
            // loading does not compete with scrolling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (mImageManager != null) {
                    mImageManager.setPauseWork(false);
                }
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (mImageManager != null) {
                    mImageManager.setPauseWork(true);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Mark that the next page should load once the user has scrolled past the middle
            if (!mIsScrollInMiddle) {
                // Uses integer division: with 21 items, 6 visible and the first visible at 4, 4 +
                // 6 = 10 >= 21 / 2 = 10, so the flag is set. With an empty grid, 0 >= 0 sets it at
                // once.
                if (firstVisibleItem + visibleItemCount >= totalItemCount / 2) {
                    mIsScrollInMiddle = true;
                }
            }
        }
    };

    /**
     * Called with the clicked item's position in the grid adapter.
     */
    protected abstract void itemClick(int position);

}
