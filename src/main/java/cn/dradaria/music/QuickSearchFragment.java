/*
 * Shows a mixed list of search results (tracks, albums and artists as MediaModel subclasses) and
 * acts on a tapped row according to its type. The host hands results in with setData and then
 * calls updateData, which copies them into the adapter once the view exists; onActivityCreated
 * repeats that copy so data set earlier is still shown. Tapping a track queues it for playback,
 * either locally or from the network after network and Wi-Fi-only checks; tapping an album or
 * artist opens the matching online screen. Page start and end are reported to StatisticsEvent from
 * onResume and onPause.
 */
package cn.dradaria.music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.model.AlbumModel;
import cn.dradaria.music.sdk.model.ArtistModel;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.MusicListDetailEmptyViewLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuickSearchFragment extends Fragment {
    public static final String TAG = "QuickSearchFragment";
    /**
     * Holds the latest results from setData, including those set before the view exists; the
     * adapter keeps its own copy.
     */
    private List<MediaModel> mData = new ArrayList<MediaModel>();
    private ListView mListView;
    private ResultAdapter mAdapter;
    private MusicListDetailEmptyViewLayout mEmptyView;
    /**
     * Assigned in onCreateView and used by the click logic and row binding, so both depend on the
     * view having been created.
     */
    private Context mContext;

    /**
     * Pairs with onResume, which reports the start of the same page, keyed by the class name.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatisticsEvent.onPageEnd(this.getClass().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsEvent.onPageStart(this.getClass().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Any exception from the lookup or the cast to MediaModel drops the tap silently.
     */
    private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> av, View v, int pos,
                long id) {
            MediaModel item = null;
            try {
                item = (MediaModel) mAdapter.getItem(pos);
            } catch (Exception e) {
                return;
            }
            dispatchOnItemClick(item);
        }
    };

    /**
     * Decides what a tap does from the runtime type of the item; a null item or an item of none of
     * the three types does nothing.
     */
    private void dispatchOnItemClick(final MediaModel item) {
        if (item != null) {
            if (item instanceof MusicModel) {
                // Unavailable tracks show a permission toast and are never played or downloaded.
                if (!((MusicModel) item).mAvaliable) {
                    ToastUtil.showMessage(mContext,
                            R.string.permission_info_toast_play,
                            Toast.LENGTH_SHORT);
                    return;
                }

                // A track counts as downloaded when MusicUtils maps its artist, album and title to
                // a path and a file exists there.
                String filename = MusicUtils.getDownLoadMusicPath(mContext,
                        ((MusicModel) item).mArtist,
                        ((MusicModel) item).mAlbum, ((MusicModel) item).mTitle);
                boolean isDownloaded = false;
                if (filename != null && !TextUtils.isEmpty(filename)) {
                    File f = new File(filename);
                    if (f.exists()) {
                        isDownloaded = true;
                    }
                }
                // If either network check throws, both flags stay false, and a track that is
                // neither local nor downloaded gets the "network unavailable" toast.
                boolean hasNet = false;
                boolean hasWifi = false;
                try {
                    hasNet = NetworkHelper.isNetworkConnected(mContext);
                    hasWifi = NetworkHelper.isWifiConnected(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Local or downloaded tracks play without any network check.
                if (item.mIsLocal || isDownloaded) {
                    if (item.mIsLocal) {
                        MusicUtils.addLocalToNowingPlaying(mContext, item.mMediaId);
                    } else if ((MusicEntry) item.getEntry() != null) {
                        MusicUtils.insertSongInfo2(mContext, (MusicEntry) item.getEntry());
                        MusicUtils.addNetToNowingPlaying(mContext,
                                String.valueOf(item.mMediaId));
                    }
                } else {
                    // Streaming needs a connection, so with none the tap ends at a toast.
                    if (!hasNet) {
                        ToastUtil.showMessage(mContext,
                                R.string.network_unavailable, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // The Wi-Fi-only preference defaults to true when unset, so on mobile data
                        // the first streaming attempt always shows the reminder dialog.
                        if (!hasWifi && MusicUtils.getBooleanPref(mContext,
                                "only_wifi_download_switch", true)) {
                            MusicUtils.createNetworkRemindDialog(mContext,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Accepting the dialog switches the Wi-Fi-only
                                            // preference off, so later taps on mobile data skip
                                            // the dialog and play directly.
                                            MusicUtils.setBooleanPref(mContext,
                                                    "only_wifi_download_switch", false);
                                            MusicUtils.insertSongInfo2(mContext,
                                                    (MusicEntry) item.getEntry());
                                            MusicUtils.addNetToNowingPlaying(mContext,
                                                    String.valueOf(item.mMediaId));
                                            ToastUtil.showMessage(mContext.getApplicationContext(),
                                                    R.string.close_wifi_remind, Toast.LENGTH_SHORT);
                                            dialog.dismiss();
                                        }
                                    });
                            // Playback waits for the dialog button; without this return the track
                            // would start before the user answered.
                            return;
                        }
                        // With Wi-Fi, or with the Wi-Fi-only preference off, the track's entry is
                        // stored and then queued by its id.
                        MusicUtils.insertSongInfo2(mContext,
                                (MusicEntry) item.getEntry());
                        MusicUtils.addNetToNowingPlaying(mContext,
                                String.valueOf(item.mMediaId));
                    }
                }
            } else if (item instanceof AlbumModel) {
                Intent intent = new Intent();
                intent.setClass(mContext,
                        OnlinePlayListDetailActivity.class);
                intent.putExtra("playlistnetid", item.mMediaId);
                intent.putExtra("playlisttitle", item.mTitle);
                // The album's media id and title travel as the playlist id and title, with
                // playlist type 3, to the online playlist screen.
                intent.putExtra("playlisttype", 3);
                startActivity(intent);
            } else if (item instanceof ArtistModel) {
                Intent intent = new Intent();
                intent.setClass(mContext, OnlineAlbumListActivity.class);
                intent.putExtra("onlinealbum_artistid", String.valueOf(item.mMediaId));
                intent.putExtra("onlinealbum_artistname", item.mTitle);
                intent.putExtra("onlinealbum_count",
                        ((ArtistModel) item).iAlbumCount);
                startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Everything the adapter and click logic need is wired here, before updateData can reach
        // the adapter.
        View v = inflater.inflate(R.layout.quicksearch_fragment_layout,
                container, false);
        mListView = (ListView) v.findViewById(R.id.quick_search_list);
        mAdapter = new ResultAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClick);
        mEmptyView = (MusicListDetailEmptyViewLayout) v
                .findViewById(R.id.empty_layout);
        // The empty view's refresh action only logs; it does not reload the results.
        mEmptyView.setRefreshListener( new MusicListDetailEmptyViewLayout.RefreshClickListener() {

            @Override
            public void refreshData() {

                BeanLog.d(TAG, "refreshData");
            }
        } );
        // Stored here rather than in onAttach, so mContext stays null until the view has been
        // created.
        mContext = getActivity();
        return v;
    }

    /**
     * Replaces the stored results with a copy of the given list; nothing is shown until updateData
     * runs.
     */
    public void setData(List<MediaModel>data) {
        mData.clear();
        mData.addAll(data);
    }

    /**
     * Pushes the stored results into the list; before onCreateView the adapter is null and the
     * call does nothing, but onActivityCreated repeats it later.
     */
    public void updateData() {
        if (mAdapter != null) {
            mAdapter.replaceData(mData);
        }
    }

    /**
     * Shows any results that setData stored before the view existed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeanLog.v(TAG, "quicksearch onattach");
        updateData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps its own copy of the results, so later changes to mData do not reach the list until
     * replaceData is called again.
     */
    private final class ResultAdapter extends BaseAdapter {
        private List<MediaModel> data = new ArrayList<MediaModel>();


        public ResultAdapter() {
            super();
        }

        /**
         * Copies the given list into the adapter's list and redraws; callers may reuse their list
         * afterwards.
         */
        public final void replaceData(List<MediaModel> datas) {
            data.clear();
            data.addAll(datas);
            this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return data.size();
        }

        @Override
        public final Object getItem(int pos) {
            return data.get(pos);
        }

        @Override
        public final long getItemId(int pos) {
            return pos;
        }

        /**
         * Every branch sets the type label, icon, subtitle and time views itself, because rows are
         * recycled across result types.
         */
        @Override
        public final View getView(int pos, View convertView, ViewGroup parent) {
            SearchViewHolder holder = null;
            // Each row's child views are looked up once and kept in the tag for reuse when the row
            // is recycled.
            if (convertView == null) {
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.quicksearch_list_layout, parent,
                                false);
                holder = new SearchViewHolder();
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.music_link_icon);
                holder.typeView = (TextView) convertView
                        .findViewById(R.id.music_type);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.title);
                holder.divider = (View) convertView
                        .findViewById(R.id.tone_listview_divider);
                holder.subtitleView = (TextView) convertView
                        .findViewById(R.id.subtitle);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.album_time);
                convertView.setTag(holder);
            } else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            MediaModel item = data.get(pos);
            holder.titleView.setText(item.mTitle);
            // Tracks show the subtitle but hide the icon and time; unavailable tracks are drawn in
            // a faded white to match the toast they give when tapped.
            if (item instanceof MusicModel) {
                holder.typeView.setText(getResources().getString(R.string.tracks_title));
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.subtitleView.setText(item.mSubTitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.VISIBLE);
                if (!((MusicModel) item).mAvaliable) {
                    holder.titleView.setTextColor(mContext.getResources()
                            .getColor(R.color.color_white_transparent_26));
                    holder.subtitleView.setTextColor(mContext.getResources()
                            .getColor(R.color.color_white_transparent_26));
                } else {
                    holder.titleView.setTextColor(mContext.getResources()
                            .getColor(R.color.search_main_title_text_color));
                    holder.subtitleView.setTextColor(mContext.getResources()
                            .getColor(R.color.search_sub_title_text_color));
                }
            }
            // Albums show the icon, the artist name as subtitle, and the item's mSubTitle in the
            // time field.
            if (item instanceof AlbumModel) {
                holder.typeView.setText(getResources().getString(R.string.album));
                holder.iconView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(((AlbumModel) item).mArtistName);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.timeView.setText(item.mSubTitle);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(mContext.getResources()
                        .getColor(R.color.search_main_title_text_color));
                holder.subtitleView.setTextColor(mContext.getResources()
                        .getColor(R.color.search_sub_title_text_color));
            }
            // Artists show only the title and the icon; the subtitle colour is still reset so a
            // recycled track row keeps no faded colour.
            if (item instanceof ArtistModel) {
                holder.typeView.setText(getResources().getString(R.string.singer));
                holder.iconView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.titleView.setTextColor(mContext.getResources()
                            .getColor(R.color.search_main_title_text_color));
                holder.subtitleView.setTextColor(mContext.getResources()
                        .getColor(R.color.search_sub_title_text_color));
            }
            return convertView;
        }

    }

    /**
     * the cached views of a search result row
     */
    private final class SearchViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView typeView;
        TextView timeView;
        View divider;
        ImageView iconView;
    }
}
