/*
 * Base for fragments that show a paged list, keeping a State value in step with a placeholder view
 * that sits behind the list. onResume either starts a load through loading(), which hands off to
 * the subclass's loadData, or redraws the placeholder for the stored state. The subclass reports
 * back through onComplete or onError, which set the state, update the list or placeholder and end
 * the refresh indicator. onRefresh asks for further pages while fewer rows than the total are
 * loaded. A network receiver, registered in onResume and unregistered in onPause, reloads on
 * reconnect after a network failure.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.MusicListDetailEmptyViewLayout;
import cn.dradaria.music.view.ScrollRefreshListView;

/**
 * Subclasses supply itemClick, override loadData and fill mListAdapter; the adapter assigned when
 * onCreateView runs is the one the list shows.
 */
public abstract class BaseListFragment extends Fragment implements ScrollRefreshListView.OnRefreshListener {

    private static final String TAG_LOG = "BaseListFragment"; // 用于在log中显示
    protected Context mContext;
    protected BaseAdapter mListAdapter; // adapter
    protected boolean mIsNetWorkAvail = false; //网络是否可用
    protected static final int mNumberPerPage = 20; // 页大小
    protected ScrollRefreshListView mListView;
    /**
     * Set once the receiver is registered; onPause only unregisters when it is true.
     */
    private boolean mIsRegisted = false;
    /**
     * Per instance, so each list keeps its own counter. onCreate resets it to
     * 1 and onComplete advances it.
     */
    protected int mPageNumber =1; // 页编号
    protected MusicListDetailEmptyViewLayout mEmptyView;
    private static final int IMAGE_SIZE = 30;
    protected MusicImageManager2 mImageManager;
    protected String mDataEmpty;      //无数据空页面
    protected String mDataExceptionStr; //异常数据页面
    /**
     * Subclasses fill mTotalCount and mCurrCount; onRefresh compares them to decide whether
     * another page exists.
     */
    protected int mTotalCount;
    protected int mCurrCount;
    /**
     * Starting at IDLE makes the first onResume trigger a load.
     */
    protected State mState = State.IDLE;
    protected int mCurrentItemIndex;

    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL, LOAD_ALL
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = 1;
        mContext = getActivity();
        // The image cache opened here is flushed in every onPause and closed in onDestroy.
        mImageManager = MusicImageManager2.newInstance(mContext,PathManager.getInstance(mContext)
                .getCachePath(PathManager.PathTag.IMAGE),IMAGE_SIZE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View baseView = inflater.inflate(R.layout.online_base_list_fragment, container, false);
        mListView = (ScrollRefreshListView) baseView.findViewById(R.id.online_list);
        mListView.setOnRefreshListener(this);
        mEmptyView = (MusicListDetailEmptyViewLayout) baseView.findViewById(R.id.net_emptyView_layout);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(itemClickListener);
        return baseView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEmptyView.setRefreshListener(new MusicListDetailEmptyViewLayout.RefreshClickListener() {

            @Override
            public void refreshData() {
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
        BeanLog.d(TAG_LOG, "onResume " + "mState = " + mState);
        // LOAD_OK, NETWORK_UNAVAIL and LOAD_ALL match no branch, so the current view is kept and
        // no request is made; returning after an error redraws the retry text without reloading.
        if (mState == State.IDLE) {
            loading();
        } else if (mState == State.LOADING) {
            showLoadingData();
        } else if (mState == State.LOAD_ERROR) {
            showLoadAgain();
        } else if (mState == State.LOAD_NULL) {
            showNoData();
        }

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("preset.newwork_connected");
        mFilter.addAction("preset.network_disconnected");
        mContext.registerReceiver(mNetReceiver, mFilter);
        mIsRegisted = true;

        // Keyed by the runtime class name, so each subclass is counted as its own page; paired
        // with onPageEnd in onPause.
        StatisticsEvent.onPageStart(this.getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        BeanLog.d(TAG_LOG, "onResume ");
        if (mIsRegisted) {
            mContext.unregisterReceiver(mNetReceiver);
        }
        mImageManager.flushCache();
        StatisticsEvent.onPageEnd(this.getClass().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageManager.closeCache();
    }

    /**
     * actual loading data must implement
     */
    protected void loadData() {
    }

    /**
     * The state is set before loadData so that a subclass that calls onComplete or onError
     * synchronously is not overwritten back to LOADING.
     */
    protected void loading() {
        mState = State.LOADING;
        showLoadingData();
        loadData();
    }

    private void showLoadingData() {
        BeanLog.d(TAG_LOG, "showLoadingData ");
        // The placeholder exists only after onCreateView; setEmptyView makes the list show it only
        // while the adapter is empty.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            String emptyStr = getResources().getString(R.string.wait_loading);
            mEmptyView.setEmptyText(emptyStr);
            mEmptyView.hideRefreshImageview();
            mListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Hides the spinner and shows the subclass's mDataExceptionStr; the refresh image is left as
     * it was.
     */
    protected void showLoadAgain() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(mDataExceptionStr);
            mListView.setEmptyView(mEmptyView);
        }
    }

    protected void showNoData() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.showRefreshImageview();
            mEmptyView.setEmptyText(getActivity().getResources().getString(R.string.refresh_data));
            mListView.setEmptyView(mEmptyView);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            itemClick(position);
        }
    };

    protected abstract void itemClick(int position);

    /**
     * Subclasses call this after adding a page, so the next loadData asks for the following page,
     * e.g. page 2 after the first success.
     */
    protected void onComplete() {
        mPageNumber++;
        mState = State.LOAD_OK;
        mListAdapter.notifyDataSetChanged();

        mListView.onRefreshComplete();
    }

    /**
     * 请求失败
     *
     * @param httpCode
     */
    protected void onError(int httpCode, String str) {
        BeanLog.d(TAG_LOG, httpCode + "," + str);
        // Codes -800 and 22001 become LOAD_NULL and -900 becomes NETWORK_UNAVAIL, both with the
        // no-data view; any other code, such as 500, becomes LOAD_ERROR with the retry text.
        if (-800 == httpCode || 22001 == httpCode) {
            mState = State.LOAD_NULL;
            showNoData();
        } else if (-900 == httpCode) {
            mState = State.NETWORK_UNAVAIL;
            showNoData();
        } else {
            mState = State.LOAD_ERROR;
            showLoadAgain();
        }
        // Runs in every branch so the list's refresh indicator always stops.
        mListView.onRefreshComplete();
    }

    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.d(TAG_LOG, "onReceive action = " + action);
            if (action.equals("preset.newwork_connected")) {
                BeanLog.d(TAG_LOG, "onReceive 2");
                mIsNetWorkAvail = true;
                ToastUtil.showMessage(mContext, R.string.network_connected);
                // Only a network failure reloads on its own; LOAD_ERROR waits for a tap on the
                // placeholder.
                if (mState == State.NETWORK_UNAVAIL) {
                    loading();
                }
            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
                mIsNetWorkAvail = false;
            }
        }
    };

    @Override
    public void onRefresh() {
        // With 40 of 45 rows loaded this calls loadData directly, skipping loading(), so no
        // spinner placeholder appears; at 45 of 45 it calls refreshLastLine instead.
        if (mCurrCount < mTotalCount) {
            loadData();
        } else {
            mListView.refreshLastLine();
        }
    }
}
