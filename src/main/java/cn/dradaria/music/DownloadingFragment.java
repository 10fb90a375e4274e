/*
 * Lists the unfinished downloads from the download database and keeps the list and its header in
 * step with it. onActivityCreated sets up a CursorAdapter over query() and registers mObserver,
 * whose onChange reruns the query, swaps in the new cursor and updates the header. onDestroy
 * unregisters the observer and closes the cursor through changeCursor(null). The header offers to
 * pause all while any row has status 190 or 192, and toggleAll then pauses or resumes every listed
 * song by song id and bitrate. Each row binds a DownloadRelativeLayout, which handles a tap on the
 * row, plus its own delete button.
 */
package cn.dradaria.music;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.music.adapter.download.DownloadRelativeLayout;
import cn.dradaria.music.adapter.download.DownloadUtil;
import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;

import java.util.HashMap;

/**
 * The downloads that are not finished, oldest first. A row toggles its download; the header
 * pauses every running or waiting download, or starts them all again.
 */
public class DownloadingFragment extends ListFragment {
    private static final String TAG = "DownloadingFragment";

    /**
     * The application context, taken in onCreateView, so the adapter, the observer and the
     * download manager don't hold the activity.
     */
    private Context mContext;
    private DownloadingAdapter mAdapter;
    private TextView mDownloadAllText;
    private ImageView mDownloadAllImage;
    private final Handler mHandler = new Handler();

    /**
     * A ContentObserver given a handler runs onChange on that handler's thread, so refresh runs
     * there rather than on the thread that reported the change.
     */
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.downloading_fragment_layout, container, false);
        mDownloadAllText = (TextView) view.findViewById(R.id.download_all_text);
        mDownloadAllImage = (ImageView) view.findViewById(R.id.download_image);
        view.findViewById(R.id.download_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAll();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has set mContext; the first query runs on this thread.
        mAdapter = new DownloadingAdapter(mContext, query());
        setListAdapter(mAdapter);
        updateHeader();
        DownloadUtil.registerObserver(mContext, mObserver);
    }

    @Override
    public void onDestroy() {
        // changeCursor(null) closes the adapter's last cursor.
        DownloadUtil.unregisterObserver(mContext, mObserver);
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((DownloadRelativeLayout) v.findViewById(R.id.download_layout)).toggleDownload();
    }

    private Cursor query() {
        return MusicDBHelper.getInstance(mContext, "nubiaMp3DB.db", 2).query(
                MusicDBConfig.DownloadItemColumns.getContentUri(), null,
                "status NOT IN ('200','201')", null, "added_time ASC");
    }

    private void refresh() {
        // isAdded keeps a change that arrives after the fragment left its activity from touching
        // the list; changeCursor closes the old cursor.
        if (mAdapter != null && isAdded()) {
            mAdapter.changeCursor(query());
            updateHeader();
        }
    }

    private boolean hasActiveDownloads() {
        Cursor c = mAdapter.getCursor();
        // A null or empty cursor counts as no active downloads. The scan moves the shared cursor,
        // which is harmless because the adapter positions it again for each row.
        if (c != null && c.moveToFirst()) {
            int status = c.getColumnIndex("status");
            do {
                if (c.getInt(status) == 190 || c.getInt(status) == 192) {
                    return true;
                }
            } while (c.moveToNext());
        }
        return false;
    }

    private void updateHeader() {
        boolean active = hasActiveDownloads();
        // Any row with status 190 or 192 makes the header offer to pause all; otherwise it offers
        // to start all.
        mDownloadAllText.setText(active ? R.string.pause_all_download : R.string.download_downloading);
        mDownloadAllImage.setImageResource(active ? R.drawable.downloading_pause_normal
                : R.drawable.downloading_start_normal);
    }

    private void toggleAll() {
        Cursor c = mAdapter.getCursor();
        // With no rows there is nothing to toggle, and the header does nothing.
        if (c == null || c.getCount() == 0) {
            return;
        }
        // Decided before the loop because hasActiveDownloads moves the cursor; the loop then
        // starts again from the first row.
        boolean active = hasActiveDownloads();
        long[] ids = new long[c.getCount()];
        String[] bitrates = new String[c.getCount()];
        c.moveToFirst();
        // ids and bitrates stay index-aligned, one pair per row.
        for (int i = 0; i < ids.length; i++, c.moveToNext()) {
            ids[i] = c.getLong(c.getColumnIndex("song_id"));
            bitrates[i] = c.getString(c.getColumnIndex("bitrate"));
        }
        MusicDownloadManager manager = MusicDownloadManager.getInstance(mContext);
        // Every row goes to the manager in either case, including rows that are already paused or
        // already running.
        if (active) {
            manager.pauseDownload(ids, bitrates);
            doUmengEvent(StatisticsEvent.VALUE_ALL_DOWNLOADING_PAUSE);
        } else {
            manager.resumeDownload(ids, bitrates);
            doUmengEvent(StatisticsEvent.VALUE_DOWNLOAD_ALL);
        }
    }

    private void doUmengEvent(String value) {
        HashMap<String, String> eventMap = new HashMap<String, String>();
        // The event map has one entry, keyed by the fragment's tag, with the action as its value.
        eventMap.put(TAG, value);
        StatisticsEvent.onEvent(mContext, TAG, eventMap);
    }

    private static class DownloadingAdapter extends CursorAdapter {

        DownloadingAdapter(Context context, Cursor c) {
            // Flags 0 turn off auto-requery and the adapter's own content observer; refresh swaps
            // cursors instead.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.downloading_fragment_layout_item, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            final long songId = cursor.getLong(cursor.getColumnIndex("song_id"));
            final String bitrate = cursor.getString(cursor.getColumnIndex("bitrate"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            long current = cursor.getLong(cursor.getColumnIndex("current_bytes"));
            long total = cursor.getLong(cursor.getColumnIndex("total_bytes"));

            ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("track_title")));
            TextView stateInfo = (TextView) view.findViewById(R.id.state_info);
            stateInfo.setText(DownloadRelativeLayout.getStateFormat(current, total));
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.download_progress);
            // Percent of bytes done, rounded down: 3,500,000 of 7,000,000 bytes gives 50, and a
            // total of 0 shows 0 instead of dividing by zero. The icon then shows wait for 190,
            // started for 192 and the download icon for any other status.
            progress.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
            ((ImageView) view.findViewById(R.id.state)).setImageResource(status == 190 ? R.drawable.download_item_wait
                    : status == 192 ? R.drawable.download_item_start_svg : R.drawable.download_svg);

            DownloadRelativeLayout layout = (DownloadRelativeLayout) view.findViewById(R.id.download_layout);
            // The layout gets the same song id, bitrate and status, so a tap on the row can toggle
            // this download and update stateInfo.
            layout.setMusicId(songId, bitrate);
            layout.setStateView(stateInfo);
            layout.setState(status);
            // The listener is rebuilt on every bind, so a recycled view always deletes the song it
            // now shows.
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicDownloadManager manager = MusicDownloadManager.getInstance(context);
                    manager.deleteDownload(songId, bitrate, false);
                    manager.deleteDownloadListener(songId);
                }
            });
        }
    }
}
