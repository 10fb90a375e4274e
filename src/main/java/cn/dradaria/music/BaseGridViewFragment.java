/*
 * Drives a paged online list in which each ListView row holds a three-column grid bound to one
 * GroupInfo in mGroupList, so the list adapter counts groups and each row's MyGridViewAdapter
 * counts that group's media models. loading() clears the groups and calls the subclass's
 * loadData(), which ends by calling onComplete() or onError(). Those set mState and switch between
 * the list and the empty view, and onError() routes its view work through mHandler so timer
 * threads can call it. Scrolling to the footer calls loadData() again for the next page, guarded
 * by a 10-second timer, while a full load is guarded by a 30-second timer. A receiver registered
 * between onResume and onPause reloads when the network returns and fails an active load when it
 * drops.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.EmptyViewLayout;
import cn.dradaria.music.view.MyGridView;
import cn.dradaria.music.view.ThemeColor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply loadData(), isAllDataLoaded(), itemClick() and getFragmentTag(). Both adapters
 * read mGroupList while holding its lock, so code that fills it should take the same lock; a load
 * is finished by calling onComplete() or onError().
 */
public abstract class BaseGridViewFragment extends Fragment {
    private final static String TAG = "BaseGridViewFragment";

    /**
     * Message codes for mHandler; each selects one of the show* methods in handleMessage.
     */
    private static final int SHOW_NETWORK_DISCONNECTED = 0;
    private static final int SHOW_LOADING = 1;
    private static final int SHOW_LOAD_AGAIN = 2;
    private static final int SHOW_NO_DATA = 3;

    protected static final int mNumberPerPage = 12;

    protected boolean autoChangeChecked = false;

    private static final int IMAGE_SIZE = 30;

    protected ListView mListView;

    protected EmptyViewLayout mEmptyView;

    private RelativeLayout mFooterView;

    protected Context mContext;

    protected ListViewAdapter mListAdapter;

    protected MusicImageManager2 mImageManager;

    /**
     * Page to request next: cleanAllData() resets it to 1 and onComplete() advances it, so after
     * the first successful load it is 2.
     */
    protected int mPageNumber = 1;

    protected boolean mIsScrollInMiddle = false;

    /**
     * Read by the load-more timeout after 10 seconds; if it is still false, the footer is hidden
     * and a failure toast is shown.
     */
    protected boolean mIsLoadMoreSuccess = false;

    /**
     * Tracks whether the footer is expanded, so a scroll calls showFooterView() only when it is
     * hidden; set inside the UI-thread runnables of showFooterView() and hideFooterView().
     */
    protected boolean mIsFootViewVisible = false;

    /**
     * True from a touch or fling until the next idle state; ListViewAdapter uses it to skip
     * rebinding rows that already show their own group.
     */
    private boolean mIsListviewScrolling = false;

    private RelativeLayout mXiamiLayout = null;

    private ImageView mXiamiLogo = null;

    private TextView mXiamiMusic = null;

    /**
     * Each timer runs one task on its own thread and is cancelled and replaced whenever a new wait
     * starts, so only the latest wait can fire.
     */
    private Timer mLoadTimer = null;

    private Timer mLoadMoreTimer = null;

    protected String mDataEmpty;

    protected String mDataExceptionStr;

    protected int mCurrCount;

    protected int mTotalCount;

    protected int mTotalItemCount;

    protected int mCurrentItemIndex;

    /**
     * Pixel offset read in onCreate and used as the horizontal spacing of every row's grid.
     */
    private int mImageGridSpace = 0;

    /**
     * Each entry is one list row; every adapter read and cleanAllData() lock on this list.
     */
    protected ArrayList<GroupInfo> mGroupList = new ArrayList<GroupInfo>();

    /**
     * Set once the network receiver is registered in onResume; onPause unregisters only when it is
     * set.
     */
    private boolean mIsRegisted = false;

    /**
     * One row of grid items; cleanAllData() clears its model list in place.
     */
    public static class GroupInfo {
        ArrayList<MediaModel> mModelList = new ArrayList<MediaModel>();
    }

    /**
     * Starts as IDLE so the first onResume starts a load; loading(), onComplete() and onError()
     * move it, and the network receiver and onResume read it.
     */
    protected State mState = State.IDLE;

    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL, LOAD_ALL
    }

    /**
     * Built with the no-argument constructor, so messages run on the thread that created the
     * fragment; onError() sends here so timer threads never touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_LOADING:
                    showLoadingData();
                    break;
                case SHOW_NETWORK_DISCONNECTED:
                    showNetworkDisconnected();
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
     * The action strings must match the two added to the filter in onResume. On reconnect, a
     * reload starts only if the last failure was a network error; on disconnect, only a load in
     * progress is failed, as code -900.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.d(TAG, "onReceive action = " + action);
            if (action.equals("preset.newwork_connected")) {
                BeanLog.d(TAG, "onReceive 2");
                ToastUtil.showMessage(mContext, R.string.network_connected);
                if (mState == State.NETWORK_UNAVAIL) {
                    loading();
                }
            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
                if (mState == State.LOADING) {
                    onError(-900, "");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicMainActivity activity = (MusicMainActivity) getActivity();
        mImageGridSpace = getResources().getDimensionPixelOffset(R.dimen.grid_image_space);

        // When the host activity has a findFragment, this fragment is stored in its
        // OnlinePlayListTab field; the cast requires the concrete subclass to be an
        // OnlinePlayListFragment.
        if (activity != null && activity.findFragment != null) {
            activity.findFragment.OnlinePlayListTab = (OnlinePlayListFragment) this;
        }

        mContext = getActivity();

        // The image cache lives under the app's image cache path; it is flushed in onPause and
        // closed in onDestroy.
        mImageManager = MusicImageManager2.newInstance(mContext, PathManager
                .getInstance(mContext).getCachePath(PathManager.PathTag.IMAGE), IMAGE_SIZE);

        // Created here, before any view exists, so onCreateView can attach it to the list straight
        // away.
        mListAdapter = new ListViewAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.base_grid_view_fragment, container, false);
        // Inflated without a parent and added as a non-selectable footer, it takes one list
        // position after the groups, which the scroll listener uses to detect the end of the list.
        mFooterView = (RelativeLayout) inflater
                .inflate(R.layout.grid_view_fragment_list_footer, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mEmptyView = (EmptyViewLayout) view.findViewById(R.id.empty_layout);
        mListView.setFastScrollEnabled(false);
        mListView.setFastScrollAlwaysVisible(false);
        mListView.setVerticalScrollBarEnabled(false);
        // foot view
        mListView.addFooterView(mFooterView, null, false);
        mListView.setAdapter(mListAdapter);
        mListView.setDivider(null);
        // A transparent selector stops rows from highlighting; clicks are handled by each row's
        // grid, not by the list.
        mListView.setSelector(new ColorDrawable(0));

        mListView.setOnScrollListener(mScrollListener);
        mXiamiLayout = (RelativeLayout) view.findViewById(R.id.xiami_logo_layout);
        mXiamiLogo = (ImageView) view.findViewById(R.id.xiami_logo);
        mXiamiMusic = (TextView) view.findViewById(R.id.xiami_music);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retry action in the empty view: reloads when connected, otherwise shows the
        // network-error view again through onError(-900).
        mEmptyView.setRefreshListener(new EmptyViewLayout.RefreshClickListener() {
            @Override
            public final void refreshData() {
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

    @Override
    public void onResume() {
        super.onResume();
        BeanLog.d(TAG, "onResume mState = " + mState);
        // IDLE starts the first load; LOADING, LOAD_ERROR and LOAD_NULL redraw their views, and
        // re-entering LOADING restarts the 30-second timeout; other states leave the views as they
        // are.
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
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("preset.newwork_connected");
        intentFilter.addAction("preset.network_disconnected");
        // Registered on every resume and unregistered on pause, so network toasts and reloads
        // happen only while the page is in the foreground.
        mContext.registerReceiver(mNetReceiver, intentFilter);
        mIsRegisted = true;

        StatisticsEvent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        BeanLog.d(TAG, "onResume ");
        if (mIsRegisted) {
            mContext.unregisterReceiver(mNetReceiver);
        }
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
        mImageManager.closeCache();
        // Drops queued show* messages so no view update runs after destroy; both timers are then
        // cancelled so no timeout fires later.
        mHandler.removeCallbacksAndMessages(null);

        if (mLoadMoreTimer != null) {
            mLoadMoreTimer.cancel();
            mLoadMoreTimer = null;
        }

        if (mLoadTimer != null) {
            mLoadTimer.cancel();
            mLoadTimer = null;
        }
    }

    /**
     * Empty here; subclasses fetch data and finish with onComplete() or onError(). It is called by
     * loading() for the first page and by the scroll listener for later ones.
     */
    protected void loadData() {
    }

    /**
     * Order matters: state becomes LOADING before anything else so the receiver and onResume see
     * it, and data is cleared before loadData() so the new load starts at page 1 with an empty
     * list.
     */
    protected void loading() {
        mState = State.LOADING;
        showLoadingData();
        cleanAllData();
        loadData();
    }

    /**
     * Also restarts the 30-second timeout, which reports a network error if isAllDataLoaded() is
     * still false when it fires.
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
        // getResources() needs an attached fragment, and this runs from mHandler after an
        // onError() that a timer may have sent late.
        if (!isAdded()) {
            return;
        }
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

    /**
     * Shows whatever mDataExceptionStr holds, with no progress spinner and no refresh icon.
     */
    protected void showLoadAgain() {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }

        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(mDataExceptionStr);
            mEmptyView.hideRefreshIcon();
        }
    }

    /**
     * Unlike the other views, this one leaves the refresh icon as the previous state set it.
     */
    protected void showNoData() {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }

        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText(mContext.getResources().getString(R.string.no_data_tip));
        }
    }

    /**
     * Checked by the loading timeout: returning false after 30 seconds turns the load into a
     * network error.
     */
    protected abstract boolean isAllDataLoaded();

    /**
     * Adapter for one row's grid: mGroupId selects the group in mGroupList, and ListViewAdapter
     * rewrites it when the row is recycled for another position.
     */
    public class MyGridViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private int mGroupId = 0;

        public MyGridViewAdapter(int id, Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGroupId = id;
        }

        @Override
        public int getCount() {
            synchronized (mGroupList) {
                // ArrayList.get throws when mGroupId is past the end, so the group list must not
                // shrink without the list adapter being notified.
                return mGroupList.get(mGroupId).mModelList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (mGroupList) {
                return mGroupList.get(mGroupId).mModelList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // Reuses the holder stored in a recycled cell's tag; otherwise it inflates the cell
            // and caches its three views.
            if (convertView != null) {
                BeanLog.v(TAG, "create gridview  :  geti view   not null");
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                BeanLog.v(TAG, "create gridview  :  geti view  null");
                holder = new ItemViewHolder();

                convertView = mInflater.inflate(R.layout.list_grid_item_layout, null, false);
                holder.image = (ImageView) convertView.findViewById(R.id.item_image);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.selectcheckoutbox);
                holder.text = (TextView) convertView.findViewById(R.id.item_text);

                convertView.setTag(holder);
            }

            BeanLog.d(TAG, "getView() position=" + position);
            BeanLog.d(TAG, "getView() getFragmentTag()=" + getFragmentTag());
            MediaModel model;
            synchronized (mGroupList) {
                model = mGroupList.get(mGroupId).mModelList.get(position);
            }
            // A null title is shown as empty text so a recycled cell does not keep the previous
            // title.
            String title = model.mTitle;
            if (title != null) {
                holder.text.setText(title);
            } else {
                holder.text.setText("");
            }
            // The size comes from the image's layout params, so the theme drawable matches the
            // item's declared image size.
            int itemWidth = holder.image.getLayoutParams().width;
            int itemHeight = holder.image.getLayoutParams().height;
            // Type 0 items show a theme placeholder and then load mImageUrl over it; other types
            // only get the theme drawable.
            if (model.mType == 0) {
                holder.image.setBackground(null);
                Bitmap bitmap = ThemeColor.getGridDrawable(mContext, itemWidth,
                        itemHeight, model.mType).getBitmap();
                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                }
                String imageUrl = model.mImageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    if (bitmap != null) {
                        // Any pending load on this recycled ImageView is cancelled first so an
                        // older URL cannot land on the new item; the theme bitmap, or the default
                        // album image when there is none, serves as the placeholder.
                        MusicImageManager2.cancelTask(holder.image);
                        mImageManager.loadImage(imageUrl, holder.image, bitmap);
                    } else {
                        MusicImageManager2.cancelTask(holder.image);
                        mImageManager.loadImage(imageUrl, holder.image,
                                R.drawable.ark_default_album_image);
                    }
                }
            } else {
                holder.image.setImageDrawable(ThemeColor.getGridDrawable(mContext, itemWidth,
                        itemHeight, model.mType));
            }
            // The checkbox is always hidden in this grid.
            holder.checkBox.setVisibility(View.GONE);
            return convertView;
        }

        private final class ItemViewHolder {
            ImageView image;
            TextView text;
            CheckBox checkBox;
        }
    }

    /**
     * Outer adapter: one position per GroupInfo, each shown as a MyGridView; it also handles
     * clicks from every grid.
     */
    protected class ListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        public static final int PaddingLeft = 36;

        public static final int ItemHeight = 48;

        private LayoutInflater mInflater;

        private Context context;

        private int myPaddingLeft = 0;

        public ListViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myPaddingLeft = 18;
            this.context = context;
        }

        @Override
        public int getCount() {
            synchronized (mGroupList) {
                return mGroupList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (mGroupList) {
                return mGroupList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder;

            if (convertView != null) {
                BeanLog.v(TAG,
                        "listview getview not null " + hasGivedUpScroll() + " "
                                + mIsListviewScrolling);
                holder = (GridViewHolder) convertView.getTag();
            } else {
                BeanLog.v(TAG, "listview getview null " + hasGivedUpScroll() + " "
                        + mIsListviewScrolling);
                holder = new GridViewHolder();

                convertView = mInflater.inflate(R.layout.my_grid_view, null);

                MyGridView gridview = (MyGridView) convertView.findViewById(R.id.grid);
                // Three columns per row, separated by mImageGridSpace.
                gridview.setNumColumns(3);
                gridview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                gridview.setHorizontalSpacing(mImageGridSpace);

                gridview.setOnItemClickListener(this);
                gridview.setSelector(new ColorDrawable(0));

                holder.gridView = gridview;

                convertView.setTag(holder);

                // The new grid adapter starts on this position; later reuse only changes its
                // mGroupId.
                MyGridViewAdapter adapter = new MyGridViewAdapter(position, context);
                holder.gridView.setAdapter(adapter);
            }

            // A grid is pointed at this row's group when the list is idle, hasGivedUpScroll() is
            // true, or the row still holds another group's id.
            if (hasGivedUpScroll() || !mIsListviewScrolling
                    || !(holder.gridView.getAdapter() instanceof MyGridViewAdapter
                    && ((MyGridViewAdapter) holder.gridView.getAdapter()).mGroupId == position)) {
                // Notifying the grid makes it re-read its group; during a scroll, a row that
                // already shows its own group skips this step.
                ListAdapter adapter = holder.gridView.getAdapter();
                if (adapter != null && adapter instanceof MyGridViewAdapter) {
                    ((MyGridViewAdapter) adapter).mGroupId = position;
                    ((MyGridViewAdapter) adapter).notifyDataSetChanged();
                }
            }

            return convertView;
        }

        private final class GridViewHolder {
            MyGridView gridView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked cell's parent is the grid, whose adapter holds the group id; position is
            // the index inside that group.
            if (view.getParent() instanceof MyGridView) {
                MyGridView mygridview = (MyGridView) view.getParent();
                ListAdapter adapter = ((MyGridViewAdapter) mygridview.getAdapter());
                int groupid = ((MyGridViewAdapter) adapter).mGroupId;
                itemClick(groupid,position);
            }
        }
    }
    
    /**
     * Receives the group's index in mGroupList and the model's index inside that group.
     */
    protected abstract void itemClick(int groupId,int position);

    protected abstract String getFragmentTag();

    /**
     * Runs once on its own timer thread 30 seconds after a load starts, then cancels its timer so
     * that thread ends.
     */
    private final class LoadingTimeoutTask extends TimerTask {

        private final Timer mTimer;

        LoadingTimeoutTask(Timer timer) {
            mTimer = timer;
        }

        @Override
        public final void run() {
            // onError only sets state and posts to mHandler, so calling it from this thread leaves
            // view changes to the handler's thread.
            if (!isAllDataLoaded()) {
                onError(-900, "");
            }
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
    }

    /**
     * Runs 10 seconds after a load-more starts; if mIsLoadMoreSuccess is still false, the footer
     * is hidden through runOnUiThread and a failure toast is shown.
     */
    private final class LoadMoreTimerTask extends TimerTask {

        private final Timer mTimer;

        LoadMoreTimerTask(Timer timer) {
            mTimer = timer;
        }

        @Override
        public final void run() {
            if (!mIsLoadMoreSuccess) {
                hideFooterView();
                ToastUtil.showMessage(mContext, R.string.get_data_fail);
            }
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
    }

    /**
     * Cancelling first means a second scroll to the end restarts the 10-second wait instead of
     * adding another timer.
     */
    private void startLoadMoreTimer() {
        if (mLoadMoreTimer != null) {
            mLoadMoreTimer.cancel();
        }
        mLoadMoreTimer = new Timer();
        mLoadMoreTimer.schedule(new LoadMoreTimerTask(mLoadMoreTimer), 10000L);
    }

    private void startLoadingTimer() {
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
        }
        mLoadTimer = new Timer();
        mLoadTimer.schedule(new LoadingTimeoutTask(mLoadTimer), 30000L);
    }

    /**
     * Swaps the empty view for the list, advances to the next page and redraws all rows; it
     * touches views directly, so it must be called on the UI thread.
     */
    protected void onComplete() {
        BeanLog.d(TAG, "onComplete()");
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
        }
        mPageNumber++;
        mState = State.LOAD_OK;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * -800 means no data and -900 means the network is unavailable; any other code is a load error
     * and is logged. Views change only through mHandler.
     */
    protected void onError(int code, String msg) {
        if (-800 == code) {
            mState = State.LOAD_NULL;
            mHandler.sendEmptyMessage(SHOW_NO_DATA);
        } else if (-900 == code) {
            mState = State.NETWORK_UNAVAIL;
            mHandler.sendEmptyMessage(SHOW_NETWORK_DISCONNECTED);
        } else {
            BeanLog.d(TAG, code + "," + msg);
            mState = State.LOAD_ERROR;
            mHandler.sendEmptyMessage(SHOW_LOAD_AGAIN);
        }
    }

    /**
     * Returns false only when the list has items, the first visible position is 0, and the first
     * child is missing or partly scrolled above the top. For example, a first-child top of -20
     * gives false, a top of 0 gives true, and an empty or null list gives true.
     */
    private boolean hasGivedUpScroll() {
        boolean givedUp = true;
        AbsListView expandableListView = mListView;
        BeanLog.d(TAG, "giveUpTouchEvent() expandableListView=" + expandableListView);

        if (expandableListView != null) {
            BeanLog.d(TAG,
                    "giveUpTouchEvent() expandableListView.getCount()="
                            + expandableListView.getCount());
            BeanLog.d(TAG, "giveUpTouchEvent() expandableListView.getFirstVisiblePosition()="
                    + expandableListView.getFirstVisiblePosition());

            if (expandableListView.getCount() != 0
                    && expandableListView.getFirstVisiblePosition() == 0) {
                View view = expandableListView.getChildAt(0);
                BeanLog.d(TAG, "giveUpTouchEvent() view=" + view);
                if (view != null) {
                    BeanLog.d(TAG, "giveUpTouchEvent() view.getTop()=" + view.getTop());
                }
                if (view == null || view.getTop() < 0) {
                    givedUp = false;
                }
            }
        }
        return givedUp;
    }
    
    public AbsListView getAbsListView() {
        BeanLog.d(TAG, "getAbsListView() mListView=" + mListView);
        return mListView;
    }

    /**
     * have to get the listview's foot view height to calculate. 
     */
    public void hideFooterView() {
        // Collapses the footer by pushing its content down its own height with top padding, then
        // scrolls the list back by the same height.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public final void run() {
                    mFooterView.setVisibility(View.GONE);
                    mFooterView.setPadding(0, mFooterView.getHeight(), 0, 0);
                    mIsFootViewVisible = false;
                    mListView.scrollBy(0, -mFooterView.getHeight());
                }
            });
        }
    }

    /**
     * Expands the footer with zero padding and shows mXiamiLayout, mXiamiLogo and mXiamiMusic; the
     * scroll listener calls it on a touch or fling while the footer is hidden.
     */
    public void showFooterView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setPadding(0, 0, 0, 0);
                mIsFootViewVisible = true;
                mXiamiLayout.setVisibility(View.VISIBLE);
                mXiamiLogo.setVisibility(View.VISIBLE);
                mXiamiMusic.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Listener to update image for list. This listener is used to resume or
     * pause image loading task when scrolling on list.
     */
    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        // Last visible position, footer included; -1 until the first onScroll.
        private int lastItemIndex = -1;

        @Override
        public final void onScrollStateChanged(AbsListView view, int scrollState) {
            BeanLog.d(TAG, "onScrollStateChanged() scrollState=" + scrollState);
            BeanLog.d(TAG, "onScrollStateChanged() lastItemIndex=" + lastItemIndex);
            BeanLog.d(TAG, "onScrollStateChanged() mListAdapter.getCount()="
                    + mListAdapter.getCount());

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mIsListviewScrolling = false;
                // The footer sits at position getCount(), one past the last group, so this matches
                // when the footer is the last visible item. For example, with 4 groups, first
                // visible 2 and 3 visible items give 2+3-1 = 4, which starts the 10-second timer
                // and loads the next page.
                if (lastItemIndex == mListAdapter.getCount()) {
                    BeanLog.d(TAG, "onScrollStateChanged() loading...");
                    // loading more
                    startLoadMoreTimer();
                    loadData();
                }
                // Image loading pauses while the list moves and resumes once it settles.
                if (mImageManager != null) {
                    mImageManager.setPauseWork(false);
                }
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mIsListviewScrolling = true;
                if (!mIsFootViewVisible) {
                    showFooterView();
                }
                if (mImageManager != null) {
                    mImageManager.setPauseWork(true);
                }
            }
        }

        @Override
        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            BeanLog.d(TAG, "onScroll() firstVisibleItem=" + firstVisibleItem);
            BeanLog.d(TAG, "onScroll() visibleItemCount=" + visibleItemCount);
            BeanLog.d(TAG, "onScroll() totalItemCount=" + totalItemCount);
            lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            BeanLog.d(TAG, "onScroll() lastItemIndex=" + lastItemIndex);
        }
    };

    /**
     * Empties each group's model list before clearing the outer list, under the same lock the
     * adapters use, then resets the page to 1.
     */
    private void cleanAllData() {
        synchronized (mGroupList) {
            for (int i = 0; i < mGroupList.size(); i++) {
                GroupInfo group = mGroupList.get(i);
                if (group != null) {
                    group.mModelList.clear();
                }

            }
            mGroupList.clear();
        }
        mPageNumber = 1;
    }

    /**
     * Rebuilding the rows re-notifies their grids, which redraw with the current ThemeColor
     * drawables.
     */
    public void onThemeChanged() {
        RefreshAllGridView();
    }

    public void RefreshAllGridView() {
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }
}
