/*
 * Shows search results as an expandable list whose groups and rows all come from the presenter's
 * IResultMediaModelAdapter, with every group kept expanded. startSearch clears that data, shows a
 * loading view and asks the presenter for summary results using the keyword from
 * IGetSearchKeyWordListener. The presenter reports back through onGetDefaultBitmap,
 * onSearchComplete and onSearchError. Each result inserts a group title and a child list at the
 * index given by its media type, then rebuilds the list; errors add up in mNodataTypeNum until it
 * equals mTotalCount, which switches the empty view to the network-error state. The inner adapter
 * binds group and row views through view holders and loads row images through the image manager.
 */
package cn.dradaria.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.fusion.IGetSearchKeyWordListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.search.adapter.IResultMediaModelAdapter;
import cn.dradaria.music.search.iview.ISearchResultView;
import cn.dradaria.music.search.presenter.ISearchResultPresenter;
import cn.dradaria.music.search.presenter.SearchResultPresenter;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.view.MusicListDetailEmptyViewLayout;
import cn.dradaria.music.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment implements ISearchResultView {
    /**
     * Created anew in each onCreateView after closing the previous instance's cache, flushed in
     * onPause and closed in onDestroy.
     */
    private MusicImageManager2 mImageManager;
    public static final String TAG = "SearchResultFragment";

    /**
     * Number of groups one error of type 1 counts for in onSearchError.
     */
    public static final int SUMMARY_NUM = 3;
    private BitmapDrawable mDefaultAlbumImage;
    private BitmapDrawable mDefaultArtistImage;
    private MusicListDetailEmptyViewLayout mEmptyView;
    private Context mContext;
    private ExpandableListView mExpandListView;
    private SearchResultAdapter2 mAdapter;
    private ISearchResultPresenter mSearchResultPresenter;
    private IResultMediaModelAdapter mResultMediaModelAdapter;
    private IGetSearchKeyWordListener mGetSearchKeyWordListener;
    /**
     * Groups that failed in the current search; startSearch resets it to 0. When it equals
     * mTotalCount the no-data view is shown. For example, an error of type 1 adds 3 and any other
     * error adds 1, so 3 + 1 = 4 matches mTotalCount.
     */
    private int mNodataTypeNum = 0;
    private int mTotalCount = 4;
    /**
     * These four titles are read in onCreateView and compared with == in getGroupView, so a group
     * matches only when getGroupTitle returns the same String object.
     */
    private String mLocalResultStr;
    private String mOnlineAlbumStr;
    private String mOnlineSongStr;
    private String mOnlineArtistStr;

    @Override
    public void onPause() {
        super.onPause();

        StatisticsEvent.onPageEnd(getClass().toString());
        if (mImageManager != null) {
            mImageManager.flushCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsEvent.onPageStart(getClass().toString());

    }

    // Inserts at the given position, or appends when it is out of range; returns the index used.
    private int addDataToList(List list, int position, Object data) {
        // List.add(index, e) throws when index is negative or greater than the size. For example,
        // with size 1 and position 3 the item is appended at index 1 and 1 is returned.
        try {
            list.add(position, data);
        } catch (IndexOutOfBoundsException e) {
            list.add(data);
            position = list.size() - 1;
            return position;
        }

        return position;

    }

    /**
     * The empty view only appears while the adapter reports no groups, so setting it here leaves
     * an already filled list unchanged.
     */
    private void showNoData() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.showRefreshImageview();
            mEmptyView.setEmptyText(getResources().getString(R.string.net_error_textempty));
            mExpandListView.setEmptyView(mEmptyView);
        }
    }

    private void showLoadingData() {
        if (mEmptyView != null) {
            mEmptyView.showProgress();
            mEmptyView.setEmptyText(getResources().getString(R.string.wait_loading));
            mEmptyView.hideRefreshImageview();
            mExpandListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Setting the adapter again makes the list rebuild every group. Each group is then expanded,
     * because group clicks are consumed and users cannot expand groups themselves.
     */
    public void updateListViewData() {
        if (mNodataTypeNum == mTotalCount) {
            showNoData();
        } else {
            mExpandListView.setAdapter(mAdapter);
            for (int i = 0; i < mResultMediaModelAdapter.getGroupCount(); i++) {
                mExpandListView.expandGroup(i);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the presenter and its adapter already exist when the first
        // search starts.
        startSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_result_fragment_layout, container, false);

        mExpandListView = ((ExpandableListView) v.findViewById(R.id.search_result_list));
        mExpandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so groups stay expanded and never collapse.
                return true;
            }
        });
        mContext = getActivity();
        mEmptyView = (MusicListDetailEmptyViewLayout) v.findViewById(R.id.empty_layout);
        mEmptyView.setRefreshListener(new MusicListDetailEmptyViewLayout.RefreshClickListener() {

            @Override
            public void refreshData() {
                // The refresh image on the empty view runs the whole search again from a cleared
                // state.
                startSearch();
            }
        });

        mAdapter = new SearchResultAdapter2();
        mExpandListView.setAdapter(mAdapter);
        mLocalResultStr = getResources().getString(R.string.local_music);
        mOnlineAlbumStr = getResources().getString(R.string.album);
        mOnlineSongStr = getResources().getString(R.string.tracks_title);
        mOnlineArtistStr = getResources().getString(R.string.singer);

        mExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                MediaModel mediaModel = (MediaModel) mResultMediaModelAdapter.getChild(groupPosition, childPosition);
                mSearchResultPresenter.itemClick(mediaModel);
                return true;
            }
        });

        // If the view is recreated, the old manager's cache is closed before the reference is
        // replaced.
        if (mImageManager != null) {
            mImageManager.closeCache();
        }
        mImageManager = MusicImageManager2.newInstance(mContext,
                PathManager.getInstance(mContext).getCachePath(PathManager.PathTag.IMAGE), 30);

        mSearchResultPresenter = new SearchResultPresenter(mContext, this);
        // The default images are expected through onGetDefaultBitmap; getChildView calls getBitmap
        // on them, so they must be set before any album or artist row is bound.
        mSearchResultPresenter.getDefaultGridBitmap();
        // Both the list adapter and the presenter callbacks read and write this shared data
        // object.
        mResultMediaModelAdapter = mSearchResultPresenter.getAdapter();
        initData();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // startSearch, the refresh listener and the child click listener use the presenter, so
        // they rely on it only between onCreateView and onDestroyView.
        if (mSearchResultPresenter != null) {
            mSearchResultPresenter.clean();
            mSearchResultPresenter = null;
        }
    }

    /**
     * Clears the shared group and child data, then notifies the list so no stale rows remain
     * visible.
     */
    private void initData() {
        mResultMediaModelAdapter.cleanData();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setGetKeyWordListener(IGetSearchKeyWordListener listener) {
        mGetSearchKeyWordListener = listener;
    }

    /**
     * The order matters. The count is reset, the data is cleared, and updateListViewData sets an
     * empty adapter so the empty view applies; showLoadingData then puts that view into its
     * loading state. With no listener set, the loading state stays and no search is sent.
     */
    public void startSearch() {
        mNodataTypeNum = 0;
        initData();
        updateListViewData();
        showLoadingData();
        if (mGetSearchKeyWordListener != null) {
            // An empty or null keyword goes straight to the no-data view without asking the
            // presenter.
            if (TextUtils.isEmpty(mGetSearchKeyWordListener.getKeyWord())) {
                showNoData();
                return;
            }
            mSearchResultPresenter.searchSummaryInfo(mGetSearchKeyWordListener.getKeyWord());
        }
    }

    /**
     * Every count and item is delegated to mResultMediaModelAdapter. Counts fall back to 0 and
     * items to null while it is not yet set.
     */
    private final class SearchResultAdapter2 extends BaseExpandableListAdapter {
        private final class GroupViewHolder {
            TextView musicType;
            View moreButton;
        }

        private final class ChildViewHolder {
            TextView title;
            RoundImageView itemImage;
            TextView subtitle;
            TextView albumTime;
        }

        @Override
        public int getGroupCount() {
            return mResultMediaModelAdapter == null ? 0 : mResultMediaModelAdapter.getGroupCount();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mResultMediaModelAdapter == null ? 0 : mResultMediaModelAdapter
                    .getChildrenCount(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mResultMediaModelAdapter == null ? null : mResultMediaModelAdapter
                    .getGroup(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mResultMediaModelAdapter == null ? null : mResultMediaModelAdapter
                    .getChild(groupPosition, childPosition);
        }

        /**
         * IDs are only positions, and hasStableIds returns false, so the list cannot track rows
         * across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            GroupViewHolder holder = null;
            BeanLog.v(TAG, groupPosition + " getGroupView");
            if (null == convertView) {
                holder = new GroupViewHolder();
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.search_result_group_layout, parent,
                                false);

                holder.musicType = (TextView) convertView.findViewById(R.id.music_type);
                holder.moreButton = convertView.findViewById(R.id.more);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // The local results group gets no "more" button; every other group opens
            // SearchDetailActivity.
            holder.musicType.setText(mResultMediaModelAdapter.getGroupTitle(groupPosition));
            if (mResultMediaModelAdapter.getGroupTitle(groupPosition) == mLocalResultStr) {
                holder.moreButton.setVisibility(View.GONE);
            } else {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        BeanLog.v(TAG, groupPosition + " group click");
                        // Defaults to "music" when the title matches none of the three online
                        // titles.
                        String category = "music";
                        if (mResultMediaModelAdapter.getGroupTitle(groupPosition) == mOnlineSongStr) {
                            category = "music";
                        } else if (mResultMediaModelAdapter.getGroupTitle(groupPosition) == mOnlineAlbumStr) {
                            category = "album";
                        } else if (mResultMediaModelAdapter.getGroupTitle(groupPosition) == mOnlineArtistStr) {
                            category = "artist";
                        }
                        Intent intent = new Intent();
                        intent.setClass(mContext, SearchDetailActivity.class);
                        intent.putExtra("category", category);
                        // The keyword is read when the button is clicked, not when the search ran,
                        // so it reflects whatever the listener returns at that moment.
                        intent.putExtra("keyword", mGetSearchKeyWordListener.getKeyWord());
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            // groupPosition + childPosition is integer addition before string concatenation, so
            // group 1, child 2 logs "3 getChildView".
            BeanLog.v(TAG, groupPosition + childPosition + " getChildView");
            MediaModel mediaModel = (MediaModel) mResultMediaModelAdapter.getChild(groupPosition, childPosition);
            if (null == convertView) {
                holder = new ChildViewHolder();
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.search_result_list_layout, parent, false);
                holder.title = ((TextView) convertView.findViewById(R.id.title));
                holder.itemImage = ((RoundImageView) convertView.findViewById(R.id.item_image));
                // Only the initial state; the round effect is set again for each model type below,
                // because recycled views can change type.
                if (mediaModel instanceof AlbumModel) {
                    holder.itemImage.setRoundEffect(false);
                }
                holder.subtitle = ((TextView) convertView.findViewById(R.id.subtitle));
                holder.albumTime = ((TextView) convertView.findViewById(R.id.album_time));
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.title.setText(mResultMediaModelAdapter.getChildTitle(groupPosition, childPosition));
            // A recycled row may still show these from a previous album row, so they are hidden
            // first and shown again only where needed.
            holder.subtitle.setVisibility(View.GONE);
            holder.albumTime.setVisibility(View.GONE);
            if (mediaModel instanceof ArtistModel) {
                // The default image is shown first so a recycled row never shows the previous
                // row's picture while the 80x80 image loads.
                holder.itemImage.setVisibility(View.VISIBLE);
                holder.itemImage.setRoundEffect(true);
                holder.itemImage.setImageDrawable(mDefaultArtistImage);
                mImageManager.loadImage(mediaModel.mImageUrlEntry.mImageUrl_80_80,
                        holder.itemImage, mDefaultArtistImage.getBitmap());
            } else if (mediaModel instanceof AlbumModel) {
                holder.itemImage.setVisibility(View.VISIBLE);
                holder.itemImage.setRoundEffect(false);
                holder.itemImage.setImageDrawable(mDefaultAlbumImage);
                mImageManager.loadImage(mediaModel.mImageUrlEntry.mImageUrl_80_80,
                        holder.itemImage, mDefaultAlbumImage.getBitmap());
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.albumTime.setVisibility(View.VISIBLE);
                holder.subtitle.setText(mResultMediaModelAdapter.getArtistName(groupPosition,
                        childPosition));
                holder.albumTime.setText(mResultMediaModelAdapter.getAlbumTime(groupPosition,
                        childPosition));
            } else {
                // INVISIBLE keeps the image's space, so track rows stay aligned with album and
                // artist rows.
                holder.itemImage.setVisibility(View.INVISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(mResultMediaModelAdapter.getChildSubTitle(groupPosition, childPosition));
                // Unavailable tracks of audio type 1 are shown greyed out
                if ((mediaModel instanceof MusicModel && ((MusicModel) mediaModel).mAudioType == 1) && !((MusicModel) mediaModel).mAvaliable) {
                    holder.title.setTextColor(mContext.getResources().getColor(
                            R.color.color_white_transparent_26));
                    holder.subtitle.setTextColor(mContext.getResources().getColor(
                            R.color.color_white_transparent_26));
                    // Returning here skips the normal colour reset below, so the greyed colours
                    // stay on this row.
                    return convertView;
                }
            }
            // Colours are restored on every other path because a recycled row may still carry the
            // greyed colours.
            holder.title.setTextColor(mContext.getResources().getColor(R.color.search_main_title_text_color));
            holder.subtitle.setTextColor(mContext.getResources().getColor(R.color.search_sub_title_text_color));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cache that onPause only flushed.
        if (mImageManager != null) {
            mImageManager.closeCache();
        }
    }

    @Override
    public void onGetDefaultBitmap(BitmapDrawable albumdefault, BitmapDrawable artistdefault) {
        mDefaultAlbumImage = albumdefault;
        mDefaultArtistImage = artistdefault;
    }

    @Override
    public void onSearchComplete(List<MediaModel> resultList, int total,
            int mediaModelType, String title) {
        // mediaModelType is used as the insert index in both the title list and the child list.
        // For example, if type 2 arrives first into empty lists, both items are appended at index
        // 0. Only the index returned for the child list is used to find the list that receives the
        // results.
        List titleList = mResultMediaModelAdapter.getGroupList();
        addDataToList(titleList, mediaModelType, title);
        List resultArrayList = mResultMediaModelAdapter.getChildList();
        mediaModelType = addDataToList(resultArrayList, mediaModelType, new ArrayList<MediaModel>());
        List mediaModelList = (List) resultArrayList.get(mediaModelType);
        mediaModelList.addAll(resultList);
        // Rebuilds and expands the groups after each result set arrives, unless every group has
        // already failed.
        updateListViewData();
    }

    @Override
    public void onSearchError(int mediaModelType, String title) {
        // Error type 1 counts for all online result groups at once
        if (1 == mediaModelType) {
            mNodataTypeNum += SUMMARY_NUM;
        } else {
            mNodataTypeNum += 1;
        }
        BeanLog.d("search1", "onSearchError -- mNodataTypeNum = " + mNodataTypeNum);
        // The no-data view is shown only on exact equality with mTotalCount.
        if (mNodataTypeNum == mTotalCount) {
            showNoData();
        }
    }

}
