/*
 * Shows online media items as an expandable list in which each group has exactly one child: a
 * three-column grid of that group's MediaModel entries, with an optional title row above it.
 * Subclasses fill mGroupList in loadData and then call onComplete or onError. onComplete copies
 * the groups into the list adapter, and UpdateData builds or refreshes one MyGridView per group in
 * arrGridView, which getChildView hands back as that group's only child. A State field tracks
 * loading and is changed by onResume, a network broadcast receiver, the empty view's refresh
 * button and a 30-second timeout task; each of these switches between the list and the
 * EmptyViewLayout. Images come from a MusicImageManager2 cache that is created in onCreate, paused
 * while the list scrolls, flushed in onPause and closed in onDestroy.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.EmptyViewLayout;
import cn.dradaria.music.view.MyGridView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaSelectAll;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseListGridFragment extends Fragment {

    private static final String TAG = "BaseListGridFragment";

    protected static final int mNumberPerPage = 15;

    /**
     * Added to the list in onCreateView as a footer that cannot be selected.
     */
    private LinearLayout mFooterView;

    /**
     * Outer list; it stays null until onCreateView, which is why the show methods check it for
     * null.
     */
    protected ExpandableListView mListView;

    protected EmptyViewLayout mEmptyView;

    /**
     * Group rows come from mAdapterGroupList, and the single child of group i is
     * arrGridView.get(i); the adapter also serves as the item click listener of every grid it
     * creates.
     */
    protected class ListViewAdapter extends BaseExpandableListAdapter implements OnItemClickListener {

        /**
         * Used by getTextView as a raw pixel height, because AbsListView.LayoutParams takes
         * pixels.
         */
        public static final int ItemHeight = 48;

        public static final int PaddingLeft = 36;

        private LayoutInflater mInflater;

        // 手机左边留空大小
        private int myPaddingLeft = 0;

        private Context mContext;

        /**
         * The adapter's own copy of the group list; group count and titles come from here, while
         * the grid cells read the outer mGroupList directly.
         */
        private ArrayList<GroupInfo> mAdapterGroupList = new ArrayList<GroupInfo>();

        public ListViewAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myPaddingLeft = 18;
            mContext = context;
        }

        /**
         * A null list leaves the current groups untouched. Otherwise the contents are replaced;
         * addAll copies references, so both lists share the same GroupInfo objects.
         */
        public void setData(ArrayList<GroupInfo> dataList) {
            if (dataList != null) {
                mAdapterGroupList.clear();
                mAdapterGroupList.addAll(dataList);
                notifyDataSetChanged();
            }
        }

        /**
         * For each index in mGroupList, an existing grid is reused and its adapter notified;
         * otherwise a new grid is inflated and bound to that index. Example: with 2 grids stored
         * and 3 groups, grids 0 and 1 are refreshed, grid 2 is appended and group 2 is expanded. A
         * null slot is replaced in place without expanding.
         */
        public void UpdateData() {
            for (int i = 0; i < mGroupList.size(); i++) {
                if (arrGridView.size() > i) {
                    MyGridView grid = arrGridView.get(i);
                    if (grid != null) {
                        MyGridViewAdapter adapter = (MyGridViewAdapter)grid.getAdapter();
                        adapter.notifyDataSetChanged();
                        continue;
                    }
                }
                // Inflated with no parent, so the grid is only attached when the expandable list
                // places it as a child row.
                MyGridView grid = (MyGridView)mInflater.inflate(R.layout.my_grid_view, null)
                        .findViewById(R.id.grid);
                grid.setNumColumns(3);
                grid.setGravity(Gravity.CENTER);
                // mImageGridSpace is read in onCreate, so it is still 0 if this runs earlier.
                grid.setHorizontalSpacing(mImageGridSpace);

                // The adapter keeps only the index i and reads mGroupList.get(i) each time it
                // draws, so the grid reflects later changes to that group.
                MyGridViewAdapter adapter = new MyGridViewAdapter(i, mContext);
                grid.setAdapter(adapter);
                grid.setOnItemClickListener(this);
                // A transparent selector removes the default highlight drawn on pressed cells.
                grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                if (arrGridView.size() > i) {
                    arrGridView.set(i, grid);
                } else {
                    arrGridView.add(grid);
                    // Expanding needs the group count from setData and mListView from
                    // onCreateView, which is why onComplete calls setData before UpdateData.
                    mListView.expandGroup(i); // 展开多个ListView免得只显示第一个
                }

            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the group's first-level model even though the visible child is a whole grid;
            // out-of-range indices throw from ArrayList.get.
            return mAdapterGroupList.get(groupPosition).mModelList.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Builds a full-width row, ItemHeight pixels tall, with text centred vertically and
         * aligned left.
         */
        public TextView getTextView(Context context) {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, ItemHeight);
            TextView textView = new TextView(context);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // convertView is ignored and the same grid instance is returned every time; before
            // UpdateData has built a grid for this group the result is null.
            if (groupPosition < arrGridView.size()) {
                return arrGridView.get(groupPosition);
            } else {
                return null;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group has exactly one child, the grid holding all of its items.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mAdapterGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mAdapterGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View group_item_layout;
            // onCreate sets this to false, so a subclass has to call setGroupVisiable(true) after
            // super.onCreate for titles to appear.
            if (bGroupVisiable) {// 新艺人 专辑 等分类，需要显示
                // A fresh layout is inflated on every call, so the ViewStub below is always
                // inflated on a new view; a ViewStub can only be inflated once.
                group_item_layout = mInflater.inflate(R.layout.list_grid_group_layout, null);
                ViewStub stub = (ViewStub)group_item_layout.findViewById(R.id.more_layout_stub);
                // The More link appears only when bMoreVisiable is set and the title differs from
                // the xiami_hot_artist string; sGroupTitle must not be null here, because equals
                // is called on it.
                if (bMoreVisiable
                        && !mAdapterGroupList
                                .get(groupPosition).sGroupTitle.equals(
                                        getResources().getString(R.string.xiami_hot_artist))) {
                    stub.inflate();
                    LinearLayout more_layout = (LinearLayout)group_item_layout
                            .findViewById(R.id.grid_more_stub);
                    more_layout.setVisibility(View.VISIBLE);
                    more_layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // groupPosition is captured as final so the click reports the row that
                            // built this view to the subclass.
                            moreClick(groupPosition);
                        }
                    });
                }
                ((TextView)group_item_layout.findViewById(R.id.title))
                        .setText(mAdapterGroupList.get(groupPosition).sGroupTitle);

            } else {
                // 不需要显示组名，用空白View占位
                group_item_layout = new View(mContext);
            }
            return group_item_layout;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Finds the clicked cell's grid by comparing its parent with each stored grid by identity,
         * then reports that grid's index and the cell position. Example: the fifth cell of the
         * second grid calls itemClick(1, 4).
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BeanLog.v("devtrace", "onItemClick() view=" + view.getParent());
            for (int i = 0; i < arrGridView.size(); i++) {
                View gridView = (View)arrGridView.get(i);
                BeanLog.v("devtrace", "onItemClick() arrGridView.get(i)=" + arrGridView.get(i));
                if (gridView == (View)view.getParent()) {
                    itemClick(i, position);
                    break;
                }
            }
        }
    }

    /**
     * Redraws every cell so the ThemeColor placeholders in getView pick up the new theme; no data
     * is reloaded.
     */
    public void onThemeChanged() {
        RefreshAllGridView();
    }

    protected ListViewAdapter mListAdapter;

    protected TextView mSelectText;

    protected String mDataEmpty;

    protected int mTotalCount;

    protected NubiaSelectAll mSelectState;

    protected MusicImageManager2 mImageManager;

    /**
     * Not read in this class; available to subclasses.
     */
    protected boolean autoChangeChecked = false;

    protected int mCurrentItemIndex;

    protected Context mContext;

    protected int mTotalItemCount;

    protected int mPageNumber = 1;

    /**
     * Updated only by mNetReceiver, from the connected and disconnected broadcasts.
     */
    protected boolean mIsNetWorkAvail = false;

    protected boolean mIsScrollInMiddle = false;

    protected boolean bGroupVisiable = true;

    /**
     * Read in getGroupView to decide whether group rows get a More link.
     */
    protected boolean bMoreVisiable = false;

    protected boolean bScrollRefresh = false;

    /**
     * Pixel offset read from resources in onCreate and used as the horizontal spacing of each new
     * grid.
     */
    private int mImageGridSpace = 0;

    /**
     * The message codes handled by mHandler. onError posts these codes instead of touching views,
     * because LoadTimeoutTask calls it from the Timer thread. The handler runs them on the looper
     * of the thread that created the fragment.
     */
    private static final int SHOW_NETWORK_DISCONNECTED = 0;

    private static final int SHOW_LOADING = 1;

    private static final int SHOW_LOAD_AGAIN = 2;

    private static final int SHOW_NO_DATA = 3;

    private static final int IMAGE_SIZE = 30;

    /**
     * At most one timeout is pending at a time; startLoadingTimer replaces it and onDestroy
     * cancels it.
     */
    private Timer mLoadTimer = null;

    /**
     * Cached once setActionbarMenuLayout finds the visible action menu; later calls skip the
     * search.
     */
    private LinearLayout mActionMenuView = null;

    /**
     * Returns null before onCreateView has run.
     */
    public AbsListView getAbsListView() {
        BeanLog.d(TAG, "getAbsListView() mListView="+mListView);
        return mListView;
    }

    /**
     * Returns null when no grid exists yet for that group index.
     */
    public GridView getGridView(int pos) {
        if (arrGridView.size() > pos) {
            return arrGridView.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Drawable resource id a subclass associates with a model.
     */
    protected abstract int getDefaultDrawableId(MediaModel model);
    /**
     * Placeholder bitmap sized to the cell's image view; returning null lets getView fall back to
     * a ThemeColor bitmap when needColorView allows it.
     */
    protected abstract Bitmap getModelDefaultImage(int width, int height ,MediaModel model); 

    /**
     * Index i holds the grid for group i; UpdateData fills it, and every reader checks the size
     * and null slots before use.
     */
    protected ArrayList<MyGridView> arrGridView = new ArrayList<MyGridView>();

    public void setScrollRefresh(boolean bRefresh) {
        bScrollRefresh = bRefresh;
    }

    /**
     * Notifies each grid's adapter and skips null slots, so cells rebind from the current
     * mGroupList.
     */
    public void RefreshAllGridView() {
        for (int i = 0; i < arrGridView.size(); i++) {
            MyGridView grid = (MyGridView)arrGridView.get(i);

            if (grid != null) {
                MyGridViewAdapter adapter = (MyGridViewAdapter)grid.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An index outside arrGridView returns silently instead of throwing.
     */
    public void RefreshGridView(int iGroupId) {
        if (iGroupId < 0 || iGroupId >= arrGridView.size()) {
            return;
        }
        MyGridView grid = arrGridView.get(iGroupId);
        if (grid != null) {
            MyGridViewAdapter adapter = (MyGridViewAdapter)grid.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 是否显示二级标题
     * 
     * @param isVisiable
     */
    public void setGroupVisiable(boolean isVisiable) {
        bGroupVisiable = isVisiable;
    }

    /**
     * One section of the screen: a title, a tag and the models shown in its grid.
     */
    public static class GroupInfo {
        String sGroupTitle;// 二级标题

        String sTag;

        ArrayList<MediaModel> mModelList = new ArrayList<MediaModel>();
    }

    /**
     * Filled by subclasses before onComplete. Grid adapters read it live by index, while the list
     * adapter only sees it after setData.
     */
    protected ArrayList<GroupInfo> mGroupList = new ArrayList<GroupInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is assumed to be MusicMainActivity, and the cast throws otherwise. The fragment
        // then registers itself in the findFragment slot that matches its subclass.
        MusicMainActivity activity = (MusicMainActivity)getActivity();
        mImageGridSpace = getResources().getDimensionPixelOffset(R.dimen.grid_image_space);
        if (activity != null && activity.findFragment != null) {
            if (this instanceof OnlineArtistFragment) {
                activity.findFragment.OnlineArtistTab = (OnlineArtistFragment)this;
            } else if (this instanceof OnlineRecommendFragment) {
                activity.findFragment.OnlineRecommendTab = (OnlineRecommendFragment)this;
            } else if (this instanceof OnlineTopicListFragment) {
                activity.findFragment.OnlineTopicListTab = (OnlineTopicListFragment)this;
            }
        }
        mContext = getActivity();
        // Image cache stored under the IMAGE cache path; it is flushed in onPause and closed in
        // onDestroy.
        mImageManager = MusicImageManager2.newInstance(mContext, PathManager.getInstance(mContext)
                .getCachePath(PathManager.PathTag.IMAGE), IMAGE_SIZE);

        // Group titles start hidden; subclasses turn them on after this call.
        setGroupVisiable(false);

        // Created here so onCreateView can attach it to the list straight away.
        mListAdapter = new ListViewAdapter(getActivity());
    }

    public void setMoreVisiable(boolean isVisiable) {
        bMoreVisiable = isVisiable;
    }

    protected abstract void itemClick(int groupPosition, int childPosition);

    protected abstract void moreClick(int groupPosition);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.base_list_grid_fragment, container, false);
        mListView = (ExpandableListView)rootView.findViewById(R.id.list_view);
        BeanLog.d(TAG, "onCreateView() mListView = "+mListView);

        mEmptyView = (EmptyViewLayout)rootView.findViewById(R.id.empty_layout);

        mFooterView = (LinearLayout)inflater.inflate(R.layout.list_grid_fragment_list_footer, null);

        // The footer is added before setAdapter, the order ListView needs on older Android
        // releases; false makes it unselectable.
        mListView.addFooterView(mFooterView, null, false);

        mListView.setAdapter(mListAdapter);
        mListView.setGroupIndicator(null);
        mListView.setDivider(null);
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Pauses image loading while the list moves; see mScrollListener.
        mListView.setOnScrollListener(mScrollListener);
        // Consuming every group click keeps all groups expanded, because the list never toggles
        // them.
        mListView.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty view's refresh button starts a new load when a connection exists; otherwise it
        // goes straight to the network-error state.
        mEmptyView.setRefreshListener(new EmptyViewLayout.RefreshClickListener() {

            @Override
            public void refreshData() {
                BeanLog.d(TAG, "refreshData");

                if (NetworkHelper.isNetworkConnected(mContext)) {
                    loading();
                } else {
                    onError(-900, "");
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * LOADING is set by loading(); LOAD_OK by onComplete; LOAD_NULL, NETWORK_UNAVAIL and
     * LOAD_ERROR by onError; onResume treats IDLE as not yet loaded.
     */
    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL, LOAD_ALL,
    }

    protected State mState = State.IDLE;

    /**
     * Holds only a weak reference so a pending timeout does not keep a destroyed fragment alive.
     * It runs on the Timer's own thread.
     */
    private static final class LoadTimeoutTask extends TimerTask {

        private WeakReference<BaseListGridFragment> fragmentRef;
        private final Timer mTimer;

        public LoadTimeoutTask(BaseListGridFragment fragment, Timer timer) {
            fragmentRef = new WeakReference<BaseListGridFragment>(fragment);
            mTimer = timer;
        }

        @Override
        public void run() {
            BaseListGridFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // After the 30-second window, unless the subclass reports all data loaded, the
                // fragment is moved to the network-error state; the Timer is cancelled only if the
                // fragment is still reachable.
                if (!fragment.isAllDataLoaded()) {
                    fragment.onError(-900, "");
                }
                if (null != mTimer) {
                    mTimer.cancel();
                }
            }
        }
    }

    /**
     * IDLE starts the first load. LOADING, LOAD_ERROR and LOAD_NULL redraw the matching empty
     * view, which matters after the view has been rebuilt. LOAD_OK, NETWORK_UNAVAIL and LOAD_ALL
     * leave the views as they are.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mState == State.IDLE) {
            if (NetworkHelper.isNetworkConnected(mContext)) {
                loading();
            } else {
                onError(-900, "");
            }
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
        // Registered on every resume and paired with the unregister in onPause, so network
        // broadcasts are handled only while the fragment is resumed.
        mContext.registerReceiver(mNetReceiver, filter);
        mIsRegisted = true;
        StatisticsEvent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsRegisted) {
            mContext.unregisterReceiver(mNetReceiver);
        }
        // Writes pending image cache data while the fragment is in the background.
        mImageManager.flushCache();
        StatisticsEvent.onPageEnd(getClass().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer and removing handler messages stops a late timeout or posted show
        // call from touching views after destroy.
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
            mLoadTimer = null;
        }
        mImageManager.closeCache();;
        mHandler.removeCallbacksAndMessages(null);
    }

    protected abstract String getFragmentTag();

    protected abstract boolean isAllDataLoaded();

    /**
     * Hook with no default work: a subclass starts its requests here and later calls onComplete or
     * onError.
     */
    protected void loadData() {

    }

    /**
     * A cancelled java.util.Timer cannot be reused, so a new Timer is made each time; the task
     * fires after 30 * 1000 = 30000 ms.
     */
    private void startLoadingTimer() {
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
        }
        mLoadTimer = new Timer();
        mLoadTimer.schedule(new LoadTimeoutTask(this, mLoadTimer), 30 * 1000);
    }

    /**
     * The state is set before the views change and loadData is called last, so a subclass that
     * finishes synchronously still ends in its own final state.
     */
    protected void loading() {
        mState = State.LOADING;
        showLoadingData();
        loadData();
    }

    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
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
     * Also restarts the timeout, so resuming in LOADING gives the request a fresh 30-second
     * window.
     */
    private void showLoadingData() {
        BeanLog.d(TAG, "showLoadingData ");
        startLoadingTimer();
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            mEmptyView.setEmptyText(getResources().getString(R.string.wait_loading));
            mEmptyView.hideRefreshIcon();
        }
    }

    private void showNetworkDisconnected() {
        // Messages can arrive after the fragment is detached, and getResources needs an attached
        // fragment.
        if (isAdded()) {
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }

            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setEmptyText(getResources().getString(R.string.net_error_textempty));
                mEmptyView.hideProgress();
                mEmptyView.showNetworkRefreshIcon();
            }
        }
    }

    protected void showLoadAgain() {

        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }

        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(getResources().getString(R.string.net_error_textempty));
            mEmptyView.showNetworkRefreshIcon();
        }
    }

    protected void showNoData() {

        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }

        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setVisibility(View.VISIBLE);
            // Reads the string through mContext, the activity saved in onCreate.
            mEmptyView.setEmptyText(mContext.getResources().getString(R.string.no_data_tip));
        }
    }

    /**
     * Touches views directly, so it has to run on the UI thread. It does not cancel the timer; the
     * timeout task checks isAllDataLoaded instead.
     */
    protected void onComplete() {
        BeanLog.d("ArtistList", "onGetArtistInArea OK ");
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
        }
        mState = State.LOAD_OK;
        mListAdapter.setData(mGroupList);
        mListAdapter.UpdateData();
    }

    /**
     * Other codes are logged and become LOAD_ERROR. Example: a timeout calls onError(-900, ""),
     * the state becomes NETWORK_UNAVAIL, and a later connected broadcast then calls loading().
     */
    protected void onError(int arg0, String arg1) {
        // -800: no data, -900: network unavailable
        if (-800 == arg0) {
            mState = State.LOAD_NULL;
            mHandler.sendEmptyMessage(SHOW_NO_DATA);
        } else if (arg0 == -900) {
            mState = State.NETWORK_UNAVAIL;
            mHandler.sendEmptyMessage(SHOW_NETWORK_DISCONNECTED);
        } else {
            BeanLog.d(TAG, arg0 + "," + arg1);
            mState = State.LOAD_ERROR;
            mHandler.sendEmptyMessage(SHOW_LOAD_AGAIN);
        }
    }

    /**
     * Shows one group's models; it reads mGroupList at the fixed group index on every call, not a
     * stored copy.
     */
    public class MyGridViewAdapter extends BaseAdapter {
        private int mGroupId = 0;

        private LayoutInflater mInflater;

        public MyGridViewAdapter(int iGroupId, Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGroupId = iGroupId;
        }

        @Override
        public int getCount() {
            // Returns 0 when the group index is past the end of mGroupList, for example after the
            // groups shrink.
            return mGroupList.size() != 0 && mGroupId < mGroupList.size() ? mGroupList
                    .get(mGroupId).mModelList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // No bounds check: position must be below getCount().
            return mGroupList.get(mGroupId).mModelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {// 没有设置缓存的view，nextview为空
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.online_grid_item, null, false);

                holder.imageView = (ImageView)convertView.findViewById(R.id.online_item_image);
                holder.textView = (TextView)convertView.findViewById(R.id.online_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // While the grid reports isOnMeasure, the cell is returned without binding, so no text
            // or image work is done for those calls.
            if (mGroupId >= 0 && mGroupId < arrGridView.size()
                    && arrGridView.get(mGroupId).isOnMeasure) {
                return convertView;
            }

            BeanLog.v(TAG, "" + mGroupList.size() + " " + mGroupId + " group error baselistGrid");
            
            // A null title is shown as empty text so a recycled cell does not keep the previous
            // title.
            String title = mGroupList.get(mGroupId).mModelList.get(position).mTitle;
            if (title != null) {
                holder.textView.setText(title);
            } else {
                holder.textView.setText("");
            } 

            MediaModel item = mGroupList.get(mGroupId).mModelList.get(position);
            String url=null;
            
            int iWidth = holder.imageView.getLayoutParams().width;
            int iHeight = holder.imageView.getLayoutParams().height;
            // Only items whose mType is 0 to 5 get a placeholder and image load here.
            if (item.mType == 1
                    || item.mType == 2
                    || item.mType == 4
                    || item.mType == 0
                    || item.mType == 3
                    || item.mType == 5) {
                BeanLog.v("getView() mGroupId="+mGroupId+",position=" +position + "item.mTitle="+item.mTitle);
                
                ImageUrlEntry mImageUrlEntry = null;

                mImageUrlEntry = item.mImageUrlEntry;

                // Placeholder order: the subclass bitmap, then a ThemeColor bitmap if
                // needColorView allows it, otherwise null.
                Bitmap bmp = getModelDefaultImage(iWidth, iHeight, item);
                if (null == bmp && needColorView(mGroupId)) {
                    bmp = ThemeColor.getGridDrawable(mContext, iWidth, iHeight, item.mType).getBitmap();
                }
                holder.imageView.setImageBitmap(bmp);
                if (mImageUrlEntry != null) {
                    // The pic_220 string is passed as the size key for choosing the image URL.
                    url = mImageUrlEntry.getImagerUrl(mContext.getResources().getString(R.string.pic_220));
                }
                
                // Grid cells are recycled, so the pending task on this image view is cancelled
                // before a new load is started on it.
                if (url != null && !TextUtils.isEmpty(url) && needLoadImage(mGroupId, item)) {
                    if (bmp != null) {
                        MusicImageManager2.cancelTask(holder.imageView);
                        mImageManager.loadImage(url, holder.imageView, bmp);
                    } else {
                        MusicImageManager2.cancelTask(holder.imageView);
                        // With no placeholder bitmap, the default album drawable is shown while
                        // loading.
                        mImageManager.loadImage(url, holder.imageView,
                                R.drawable.ark_default_album_image);
                    }
                }
            }

            return convertView;
        }

        private final class ViewHolder {
            public ViewHolder() {
            }

            ImageView imageView;

            TextView textView;
        }
    }

    /**
     * Subclass hook to skip network images for some groups or items.
     */
    protected boolean needLoadImage(int iGroupId, MediaModel item) {
        return true;
    }
    
    /**
     * Subclass hook to drop the ThemeColor fallback for a group.
     */
    protected boolean needColorView(int iGroupId) {
        return true;
    }

    /**
     * Walks the decor view's first child to find ActionBarContainer children by class name and
     * keeps a visible ActionMenuView found inside them; if several are visible, the last one wins.
     * The cached view is then centred with FrameLayout parameters.
     */
    protected void setActionbarMenuLayout() {
        if (null == mActionMenuView) {
            ViewGroup root = (ViewGroup)getActivity().getWindow().getDecorView();
            root = (ViewGroup)root.getChildAt(0);

            for (int i = 0, count = root.getChildCount(); i < count; i++) {
                View child = root.getChildAt(i);

                if (child.getClass().getName().compareTo("com.android.internal.widget.ActionBarContainer") == 0) {
                    ViewGroup tempGroup = (ViewGroup)child;

                    for (int j = 0, c = tempGroup.getChildCount(); j < c; j++) {
                        // Every child of the container is cast to ViewGroup, so a plain View there
                        // would throw.
                        ViewGroup menuGroup = (ViewGroup)tempGroup.getChildAt(j);
                        if (menuGroup.getClass().getName()
                                .compareTo("android.widget.ActionMenuView") == 0) {
                            if (menuGroup.getVisibility() == View.VISIBLE) {
                                mActionMenuView = (LinearLayout)menuGroup;

                            }
                        }
                    }
                }

            }
        }
        if (null != mActionMenuView) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            mActionMenuView.setLayoutParams(params);
        }

    }

    /**
     * A connected broadcast reloads only from NETWORK_UNAVAIL, and a disconnected one fails only a
     * load in progress; other states just show the toast.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            if (action.equals("preset.newwork_connected")) {
                mIsNetWorkAvail = true;
                ToastUtil.showMessage(mContext, R.string.network_connected);
                if (mState == State.NETWORK_UNAVAIL) {
                    BeanLog.v(TAG, "mNetReceiver loading()");
                    loading();
                }
            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
                mIsNetWorkAvail = false;
                if (mState == State.LOADING) {
                    onError(-900, "");
                }
            }
        }

    };

    /**
     * Set on the first onResume and checked by onPause before unregistering.
     */
    private boolean mIsRegisted = false;

    private final OnScrollListener mScrollListener = new OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            BeanLog.v(TAG, "onScrollStateChanged() scrollState="+scrollState);
            // Image work pauses during a touch scroll or fling and resumes once scrolling is idle,
            // so decoding does not compete with scrolling.
            if (OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                if (mImageManager != null) {
                    mImageManager.setPauseWork(false);
                }
            } else if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState
                    || OnScrollListener.SCROLL_STATE_FLING == scrollState) {
                if (mImageManager != null) {
                    mImageManager.setPauseWork(true);
                }
            }
        }
    };
}
