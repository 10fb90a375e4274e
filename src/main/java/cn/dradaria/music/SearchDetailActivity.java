/*
 * Shows a paged list of online search results for one category and keyword. The activity reads
 * "category" and "keyword" from its intent extras and uses the keyword as the title. It posts a
 * message that paints the gradient header, then adds a SearchDetailFragment carrying the same
 * extras unless one is already in R.id.result_fragment. The fragment hands all loading to a
 * SearchDetailPresenter: loadData checks connectivity and then asks for 20 items of the current
 * page. Results return through the ISearchDetailView callbacks, are appended to the presenter's
 * adapter, and DetailAdapter draws rows from that adapter. Row images come from a
 * MusicImageManager2 that pauses while the list scrolls and is flushed on pause, then cleared and
 * closed on destroy.
 */
package cn.dradaria.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradaria.music.base.BaseFragmentActivity;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.search.adapter.IMediaModelAdapter;
import cn.dradaria.music.search.iview.ISearchDetailView;
import cn.dradaria.music.search.presenter.ISearchDetailPresenter;
import cn.dradaria.music.search.presenter.SearchDetailPresenter;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.RoundImageView;
import cn.dradaria.music.view.ThemeColor;

import java.util.List;

public class SearchDetailActivity extends BaseFragmentActivity {
	
    private static final String TAG = "SearchDetailActivity";

    /**
     * Static, and each onCreate overwrites them. The fragment keeps its own copies, taken from its
     * arguments.
     */
    private static String mSearchCategory = "";
    private static String mKeyword;
    private NubiaColorView mGridentView;
  
  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_search_result);
        
        // Looked up before the theme message is posted, because the handler dereferences this
        // view.
        mGridentView = (NubiaColorView) findViewById(R.id.graident_view);
        final Intent intent = getIntent();
        // The launching intent must carry extras, since getExtras() is dereferenced directly;
        // missing keys just leave null values.
        mSearchCategory = intent.getExtras().getString("category");
        mKeyword = intent.getExtras().getString("keyword");
        BeanLog.d(TAG, "category = " + mSearchCategory + ", keyword = " + mKeyword);
        getActionBar().setIcon(R.drawable.ic_null_icon);
        setTitle(mKeyword);
       
      
        // A delay of 0 still defers the gradient setup to a later pass of the main looper, after
        // onCreate returns, rather than running it inline.
        Message message = mThemeHandler.obtainMessage();
        message.what = 0;
        mThemeHandler.sendMessageDelayed(message, 0);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
  
        // After a recreation the fragment manager has already restored the fragment into the
        // container, so no second copy is added; only a new fragment receives the current intent's
        // extras as arguments.
        Fragment fragment = fm.findFragmentById(R.id.result_fragment);

        if (fragment == null) {
            fragment = new SearchDetailFragment();
            fragment.setArguments(intent.getExtras());
            ft.add(R.id.result_fragment, fragment);
            ft.commit();
        } else {
            ft.attach(fragment);
        }
    }
	
	 /**
	  * Created on the main thread with the no-argument constructor, so it runs on the main looper.
	  * Message 0 sets step 255, takes the current ThemeColor.iColorTheme as color index, selects
	  * effect type 1 and redraws; any other code is ignored.
	  */
	 private final Handler mThemeHandler = new Handler() {
	        @Override
	        public final void handleMessage(Message message) {
	            switch (message.what) {
	                case 0:
	                    mGridentView.mStep = 255;
	                    mGridentView.setColorIndex(ThemeColor.iColorTheme);
	                    mGridentView.setEffectType(1);
	                    mGridentView.invalidate();
	                    break;
	                default:
	                    break;
	            }
	        }
	    };
	
	 @Override
	    protected void onDestroy() {

	        super.onDestroy();
	    }
	 /**
	  * List fragment that drives the presenter and shows its results; the category and keyword
	  * come only from its arguments.
	  */
	 public static class SearchDetailFragment extends BaseListFragment implements ISearchDetailView {

	        /**
	         * Null until the first onSearchComplete; DetailAdapter reports 0 rows while it is
	         * null.
	         */
	        private IMediaModelAdapter mMediaModelAdapter;

	        private String mSearchCategory;
	        private String mKeyword;
	        private Context mContext;
	        private ISearchDetailPresenter mSearchDetailPresenter;
	        private MusicImageManager2 mImageManager;
	        /**
	         * Filled by onGetDefaultBitmap after the request in onCreate; while null, rows show no
	         * placeholder and loadImage is called without a fallback bitmap.
	         */
	        private BitmapDrawable mDefaultBitmap = null;
	        private final static int UPDATE_UI = 0;
	        /**
	         * Only UPDATE_UI is handled, by showing the no-data state; onDestroy removes queued
	         * messages and nulls the handler.
	         */
	        private Handler mHandler = new Handler() {
	            @Override
	            public final void handleMessage(Message msg) {
	                super.handleMessage(msg);
	                switch (msg.what) {
	                    case UPDATE_UI:
	                        showNoData();

	                        break;
	                    default:
	                        break;
	                }
	            }
	        };

	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            mContext = getActivity();
	            // Inherited page counter; each load sends it to the presenter, starting from the
	            // first page.
	            mPageNumber = 1;
	            mSearchCategory = getArguments().getString("category");
	            mKeyword = getArguments().getString("keyword");
	            mSearchDetailPresenter = new SearchDetailPresenter(mContext, this);
	            // Requested before any row is drawn so the placeholder can be ready for the first
	            // bind.
	            mSearchDetailPresenter.getDefaultGridBitmap(mSearchCategory);
	            // Installed empty; it starts showing rows only after onSearchComplete sets
	            // mMediaModelAdapter.
	            mListAdapter = new DetailAdapter(mContext);
	            mImageManager = MusicImageManager2.newInstance(mContext,PathManager.getInstance(mContext).getCachePath(PathManager.PathTag.IMAGE),30);
	        }

	        private final class ViewHolder {
	            RoundImageView imageView;
	            TextView nameView;
	            TextView songCountView;
	            TextView albumTimeView;
	        }

	        /**
	         * Thin view over mMediaModelAdapter. getItem and getView dereference it without a
	         * check, which holds because the list asks only for positions below getCount, and that
	         * is 0 while the adapter is null.
	         */
	        private final class DetailAdapter extends BaseAdapter {

	            private LayoutInflater inflater;

	            public DetailAdapter(Context context) {

	                this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            }

	            @Override
	            public final int getCount() {

	                return ((mMediaModelAdapter == null) ? 0 : mMediaModelAdapter.getCount());
	            }

	            @Override
	            public final Object getItem(int position) {
	                return mMediaModelAdapter.getItem(position);
	            }

	            @Override
	            public final long getItemId(int id) {
	                return id;
	            }

	            @Override
	            public final View getView(int position, View convertView, ViewGroup parent) {
	                ViewHolder holder;
	                // A new row inflates the layout once and caches its views in a ViewHolder tag;
	                // a recycled row reuses them.
	                if (convertView == null) {
	                	BeanLog.v("SearchDetailActivity", "search detail getview null");
	                    holder = new ViewHolder();
	                    convertView = inflater.inflate(R.layout.artist_list_item, null, false);
	                    holder.imageView = (RoundImageView) convertView.findViewById(R.id.artist_image);
	                    holder.nameView = (TextView) convertView.findViewById(R.id.artist_name);
	                    holder.songCountView = (TextView) convertView.findViewById(R.id.artist_songs_num);
	                    holder.albumTimeView = (TextView) convertView.findViewById(R.id.album_time);
	                    convertView.setTag(holder);
	                } else {
	                	BeanLog.v("SearchDetailActivity", "search detail getview not null");
	                    holder = (ViewHolder) convertView.getTag();
	                }
	                // Both secondary texts are hidden on every bind, so a recycled row drops
	                // whatever its previous type showed; types 3 and 5 turn them back on.
	                holder.songCountView.setVisibility(View.GONE);
	                holder.albumTimeView.setVisibility(View.GONE);
	                int type = mMediaModelAdapter.getType(position);
	                // Set on every bind, so a recycled row takes this row's shape.
	                holder.imageView.setRoundEffect(5 != type);
	                // Type 3 rows are text only: no image, and the subtitle goes in songCountView.
	                // Type 5 rows show a square image, the artist name and the subtitle. Every
	                // other type shows a round image and the title alone.
	                if (3 == type) {
	                    holder.imageView.setVisibility(View.GONE);
	                    holder.songCountView.setText(mMediaModelAdapter.getSubTitle(position));
	                    holder.songCountView.setVisibility(View.VISIBLE);
	                } else {
	                    holder.imageView.setVisibility(View.VISIBLE);
	                	// The default drawable is set first so a recycled view does not keep the
	                	// previous row's image while the new one loads.
	                	holder.imageView.setImageDrawable(mDefaultBitmap);
	                    // The URL is picked at the size named by R.string.pic_80.
	                    String imageUrl = mMediaModelAdapter.getImageUrlEntry(position).getImagerUrl(
	                            mContext.getResources().getString(R.string.pic_80));
	                    // With an empty URL nothing is loaded and the row keeps the default
	                    // drawable.
	                    if (!TextUtils.isEmpty(imageUrl)) {
	                        // cancelTask runs on the view before each new load, so a recycled view
	                        // is not left with an earlier row's pending request.
	                        MusicImageManager2.cancelTask(holder.imageView);
	                        if (mDefaultBitmap!=null) {
	                            mImageManager.loadImage(imageUrl, holder.imageView, mDefaultBitmap.getBitmap());
	                        } else {
	                            mImageManager.loadImage(imageUrl, holder.imageView);
	                        }
	                    }
	                    if (5 == type) {
	                        holder.songCountView.setText(mMediaModelAdapter.getArtistName(position));
	                        holder.songCountView.setVisibility(View.VISIBLE);
	                        holder.albumTimeView.setText(mMediaModelAdapter.getSubTitle(position));
	                        holder.albumTimeView.setVisibility(View.VISIBLE);
	                    }
	                }
	                holder.nameView.setText(mMediaModelAdapter.getTitle(position));
	                // 判断音频文件是否可播放
	                MediaModel item = (MediaModel) mMediaModelAdapter.getItem(position);
	                // Only MusicModel items are recolored: audio type 1 that is not available gets
	                // the dimmed color, and all others get the normal title and subtitle colors.
	                if (null != item) {
	                    if (item instanceof MusicModel) {
	                        int audioType = ((MusicModel) item).mAudioType;
	                        boolean avaliable = ((MusicModel) item).mAvaliable;

	                        if (1 == audioType && !avaliable) {
	                            holder.nameView.setTextColor(mContext.getResources().getColor(
	                                    R.color.color_white_transparent_26));
	                            holder.songCountView.setTextColor(mContext.getResources().getColor(
	                                    R.color.color_white_transparent_26));
	                        } else {
	                            holder.nameView.setTextColor(mContext.getResources().getColor(
	                                    R.color.search_main_title_text_color));
	                            holder.songCountView.setTextColor(mContext.getResources().getColor(
	                                    R.color.search_sub_title_text_color));
	                        }
	                    }
	                }
	                
	                return convertView;
	            }
	        }

	        @Override
	        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	            View view = super.onCreateView(inflater, container, savedInstanceState);
	            // Image work is paused while the list is dragged or flung and resumed once it goes
	            // idle.
	            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

	                @Override
	                public final void onScrollStateChanged(AbsListView view, int scrollState) {

	                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	                        if (mImageManager != null) {
	                            
	                              mImageManager.setPauseWork(false);
	                        }
	                    } else {
	                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
	                                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	                            if (mImageManager != null) {
	                               
	                                mImageManager.setPauseWork(true);
	                            }
	                        }
	                    }
	                }

	                @Override
	                public final void onScroll(final AbsListView view, final int firstVisibleItem,
	                        final int visibleItemCount, final int totalItemCount) {
	                    // An AbsListView holds one scroll listener, so this forwards every event
	                    // to the list's own onScroll.
	                    mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	                }
	            });

	            return view;
	        }

	        @Override
	        public void onActivityCreated(Bundle savedInstanceState) {
	            super.onActivityCreated(savedInstanceState);
	        }

	        @Override
	        public void onStart() {
	            super.onStart();
	            // Paired with the unregister in onStop, so the receiver is held only while the
	            // fragment is started.
	            mSearchDetailPresenter.registerNetWorkReceiver();
	        }

	        

	        @Override
	        public void onStop() {
	            super.onStop();
	            mSearchDetailPresenter.unRegisterNetWorkReceiver();
	        }

	        @Override
	        public void onPause() {
	            super.onPause();
	            mImageManager.flushCache();
	        }

	        @Override
	        public void onDestroy() {
	            super.onDestroy();
	            // Clears and closes the image cache, then drops queued handler messages and
	            // releases the presenter. Both references are nulled, so nothing else may use them
	            // afterwards.
	            mImageManager.clearCache();
	            mImageManager.closeCache();
	            if (mHandler != null) {
	                mHandler.removeCallbacksAndMessages(null);
	                mHandler = null;
	            }
	            if (mSearchDetailPresenter != null) {
	                mSearchDetailPresenter.clean();
	                mSearchDetailPresenter = null;
	            }
	        }

	        @Override
	        protected void loadData() {
	            BeanLog.d(TAG, "loadData -- mSearchCategory = " + mSearchCategory + ", mNumberPerPage = 20"
	                    + ", mPageNumber = " + mPageNumber);
	            
	            // Without a network connection the presenter is never called, and the error path
	            // gets code -900.
	            if (!NetworkHelper.isNetworkConnected(mContext)) {
	                // -900: no network connection
	                onError(-900, null);
	            } else {
	            	searchDetail();
	            }
	        }

	        @Override
	        protected void itemClick(int position) {
	            // The click passes the model at that position to the presenter, which decides what
	            // to open.
	            mSearchDetailPresenter.itemClick(mMediaModelAdapter.getItem(position));
	        }

	        private void searchDetail() {

	            {
	                // The page size is fixed at 20, the same value the loadData log prints.
	                mSearchDetailPresenter.searchDetail(mSearchCategory, mKeyword, 20, mPageNumber);
	            }
	        }

	        // ISearchDetailView
	        @Override
	    public void onGetDefaultBitmap(BitmapDrawable defaultBitmap) {
	            	mDefaultBitmap = defaultBitmap;
	        }

	        @Override
	        public void onNetWorkConnected() {

	            // When the connection returns, the empty view is hidden and the current page is
	            // requested again.
	            if (null != mEmptyView) {
	                mEmptyView.setVisibility(View.GONE);
	            }
	            searchDetail();
	        }

	        @Override
	        public void onNetWorkError() {

	            ToastUtil.showMessage(mContext, R.string.network_disconnected); // 网络已断开
	            showNoData();
	        }

	        @Override
	        public void onSearchComplete(List<MediaModel> entryList, int totalCount) {
	            // Each page is appended to the presenter's adapter list, so mCurrCount is the
	            // running total. For example, with 20 per page and totalCount 45, the second page
	            // leaves mCurrCount at 40 against mTotalCount 45.
	            mMediaModelAdapter = mSearchDetailPresenter.getAdapter();
	            mMediaModelAdapter.getList().addAll(entryList);

	            mTotalCount = totalCount;
	            mCurrCount = mMediaModelAdapter.getCount();
	            BeanLog.d("search", "onSearchComplete -- mCurrCount = " + mCurrCount);
	            onComplete();
	        }

	        @Override
	        public void onSearchError(int code, String message) {

	            onError(code, message);
	        }

	}
	 
	 
}
