/*
 * Shows songs from a content provider that are not yet in the playlist whose id arrives as the
 * "playlist_id" extra, lets the user tick them, and adds the ticked ones to that playlist. A
 * background thread runs the query and posts the rows to mHandler, which installs them in
 * SongAdapter on the thread that built the activity. Row clicks and the select-all action keep the
 * per-song selected flag, mChooseSongInfos, mChooseCount and mIsChooseAll in step. confirmOption
 * passes the chosen media ids to MusicUtils with this activity as callback, and onAddComplete
 * routes the result back through mHandler so the activity returns RESULT_OK and finishes.
 */
package cn.dradaria.music;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseSelectActivity;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.fusion.IAddMusicToPlaylistCallback;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;

import com.dradaria.widget.ProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class PlaylistAddMusicActivity extends BaseSelectActivity implements
        IAddMusicToPlaylistCallback {
    /**
     * Message codes for mHandler: query results ready, playlist add finished, and confirm pressed
     * with nothing chosen.
     */
    private static final int QUERY_SONGS = 1;
    private static final int ADD_COMPLETE = 2;
    private static final int ADD_NO_SELECT = 3;
    public static final String TAG = "addplay";

    private ListView mChooseSongs;
    /**
     * Songs currently ticked; remove() matches by mediaId through SongInfo.equals, so it finds the
     * entry even if it is a different object with the same id.
     */
    private ArrayList<SongInfo> mChooseSongInfos = new ArrayList<SongInfo>();
    private SongAdapter mAdapter;
    /**
     * Defaults to 0 when the launching intent carries no "playlist_id" extra.
     */
    private long mPlaylistId;
    /**
     * True only when every listed song is ticked; it decides whether allSelectOption ticks all or
     * clears all.
     */
    private boolean mIsChooseAll;
    /**
     * Count of ticked songs, kept equal to mChooseSongInfos.size() by the click handler and
     * allSelectOption.
     */
    private int mChooseCount;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id must be read before doQuery starts, because the query thread uses it to build its
        // filter.
        mPlaylistId = getIntent().getLongExtra("playlist_id", 0);
        initView();
        doQuery();
    }

    private void initView() {

        mChooseSongs = (ListView) findViewById(R.id.list_path);
        mAdapter = new SongAdapter(this);
        mChooseSongs.setAdapter(mAdapter);
        mChooseSongs.setOnItemClickListener(mSongsItemClick);
    }

    /**
     * Runs the content-provider query off the calling thread; results come back only through
     * mHandler.
     */
    private void doQuery() {
        Thread t = new Thread() {
            @Override
            public final void run() {
                super.run();
                getSongsIds();
            }
        };
        t.start();
    }

    /**
     * Builds SongInfo rows for every provider entry of type 0 whose _id is not in the id list
     * MusicUtils returns for this playlist, then posts them to mHandler. A null or empty cursor
     * still posts an empty list, so the empty view gets shown.
     */
    private void getSongsIds() {
        Uri cloudUri = Uri.parse("content://nubia.music.preset/audios");
        String[] cols = {
                "_id", "title",
                "artist", "data",
                "song_id", "type"
        };
        String playlidId = MusicUtils.getPlaylistUnion(String
                .valueOf(mPlaylistId));
        // The union string is placed inside NOT IN, which leaves out songs that the playlist
        // already holds.
        String where = "_id NOT IN ( " + playlidId + " )";
        Cursor mCloudCursor = getContentResolver().query(cloudUri, cols,
                where + " AND type = 0", null, null);
        ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        // moveToFirst returns false on an empty result, so the do-while body only runs when there
        // is at least one row.
        if (mCloudCursor != null && mCloudCursor.moveToFirst()) {
            do {
                Long mediaId = mCloudCursor.getLong(mCloudCursor
                        .getColumnIndex("_id"));
                String songId = mCloudCursor.getString(mCloudCursor
                        .getColumnIndexOrThrow("song_id"));
                String title = mCloudCursor.getString(mCloudCursor
                        .getColumnIndexOrThrow("title"));
                String artistName = mCloudCursor.getString(mCloudCursor
                        .getColumnIndexOrThrow("artist"));
                String localPath = mCloudCursor.getString(mCloudCursor
                        .getColumnIndexOrThrow("data"));
                int type  = mCloudCursor.getInt(mCloudCursor
                        .getColumnIndexOrThrow("type"));
                SongInfo info = new SongInfo();
                info.title = title;
                info.artist = artistName;
                info.mediaId = mediaId;
                info.songId = songId;
                info.path = localPath;
                info.type = type;
                info.selected = false;
                songs.add(info);
            } while (mCloudCursor.moveToNext());
        }
        // The cursor is closed here on the worker thread, after every row has been copied into
        // plain SongInfo objects.
        if (mCloudCursor != null) {
            mCloudCursor.close();
        }
        // The list is handed over by message, so the adapter field is only replaced on the
        // handler's thread and never while the list is being drawn.
        Message msg = mHandler.obtainMessage(QUERY_SONGS);
        msg.obj = songs;
        mHandler.sendMessage(msg);
    }

    /**
     * Created as a field initializer, so it binds to the looper of the thread constructing the
     * activity; every UI change in this class funnels through it.
     */
    private final Handler mHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_SONGS:
                    // Replaces the adapter's list instead of copying into it; the list built by
                    // the worker thread becomes the adapter's data.
                    if (msg.obj instanceof ArrayList<?>) {
                        mAdapter.songs = (ArrayList<SongInfo>) msg.obj;
                    }

                    // With no songs, the select-all control from the base class is disabled,
                    // because there is nothing to select.
                    if (mAdapter.songs.size() > 0) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mSelectAllImg.setEnabled(false);
                    }
                    // Always called after a query, so an empty result shows the empty view rather
                    // than a blank list.
                    configEmptyView();
                    break;
                // Reached through onAddComplete once MusicUtils finishes inserting; the result
                // code tells the caller the playlist changed.
                case ADD_COMPLETE:
                    BeanLog.d("PlaylistAdd", "add complete");
                    setResult(RESULT_OK);
                    finish();
                    break;
                case ADD_NO_SELECT:
                    ToastUtil.showMessage(getApplicationContext(), R.string.select_music_first, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a modal "adding" dialog that the user cannot cancel while MusicUtils writes to the
     * playlist; it is dismissed in onDestroy.
     */
    private void createProgressBar() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(0);
        mProgressDialog.setTitle(R.string.adding_title);
        mProgressDialog.setMessage(getResources().getString(
                R.string.adding_message));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Callback from MusicUtils.addToPlaylistWithCallback; it posts to mHandler instead of
     * finishing directly, so setResult and finish run on the handler's thread.
     */
    @Override
    public void onAddComplete() {
        mHandler.sendEmptyMessage(ADD_COMPLETE);
    }

    /**
     * The dialog is dismissed so it is not left attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        // Drops pending query or completion messages so none is handled after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Toggles one row. For example, with 3 songs listed and 2 ticked, ticking the third makes
     * mChooseCount 3, which equals the list size, so select-all turns on; unticking any song then
     * turns it off again.
     */
    private AdapterView.OnItemClickListener mSongsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> av, View v, int pos,
                                      long id) {
            SongInfo item = mAdapter.songs.get(pos);
            if (item.selected) {
                // Both list and counter are updated before the flag flips, because the flag's old
                // value decides which branch ran.
                mChooseSongInfos.remove(item);

                mChooseCount--;
                mIsChooseAll = false;
                setAllSelectIcon(mIsChooseAll);
            } else {
                mChooseSongInfos.add(item);

                mChooseCount++;
                if (mChooseCount == mAdapter.songs.size()) {
                    mIsChooseAll = true;
                    setAllSelectIcon(mIsChooseAll);
                }
            }
            // The flag is flipped last, and the adapter redraw below then shows the checkbox in
            // its new state.
            item.selected = !item.selected;
            setSelectTitle(mChooseCount);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void confirmOption() {
        // Each chosen SongInfo supplies its provider _id, giving the long[] that MusicUtils adds
        // to mPlaylistId.
        int size = mChooseSongInfos.size();
        if (size > 0) {
            long[] ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = mChooseSongInfos.get(i).mediaId;
            }
            BeanLog.d("PlaylistAdd", "mAddClick");
            // The dialog opens before the add starts, so the user cannot change the selection
            // while it runs.
            createProgressBar();
            MusicUtils.addToPlaylistWithCallback(this, ids, mPlaylistId);
        } else {
            // Goes through the handler like the other UI feedback, which shows a "select music
            // first" toast.
            mHandler.sendEmptyMessage(ADD_NO_SELECT);
        }
    }

    /**
     * Toggles between ticking every song and clearing every tick, rebuilding mChooseSongInfos from
     * scratch in both cases so it never holds a song twice.
     */
    @Override
    public void allSelectOption() {
        if (mIsChooseAll) {
            mChooseCount = 0;
            setAllSelectIcon(false);
            mChooseSongInfos.clear();
            for (int i = 0; i < mAdapter.songs.size(); i++) {
                mAdapter.songs.get(i).selected = false;
            }
        } else {
            // Every listed song is ticked, so the count becomes the list size; with 5 songs
            // listed, mChooseCount becomes 5.
            mChooseCount = mAdapter.songs.size();
            setAllSelectIcon(true);
            mChooseSongInfos.clear();
            for (int j = 0; j < mChooseCount; j++) {
                mAdapter.songs.get(j).selected = true;
                mChooseSongInfos.add(mAdapter.songs.get(j));
            }
        }
        // Flipped after both branches, so the next call takes the opposite branch.
        mIsChooseAll = !mIsChooseAll;
        setSelectTitle(mChooseCount);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One provider row plus its tick state; two instances count as equal when their mediaId values
     * match.
     */
    private final class SongInfo {
        private String title = null;
        private String artist = null;
        private String songId = null;
        private String path = null;
        private boolean selected = false;
        private long mediaId;
        private int type = 0;

        @Override
        public final boolean equals(Object obj) {
            SongInfo info = (SongInfo) obj;
            return mediaId == info.mediaId;
        }

        @Override
        public final int hashCode() {
            return super.hashCode();
        }
    }

    /**
     * Binds the SongInfo list to checkbox rows with a download-state icon; its songs field is
     * swapped wholesale by mHandler.
     */
    private final class SongAdapter extends BaseAdapter {
        private ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        private LayoutInflater inflater;
        private int imageSize;

        public SongAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Read once here, though getView never uses it.
            imageSize = (int) getResources().getDimension(
                    R.dimen.musiclist_imagesize);
        }

        @Override
        public final int getCount() {
            return songs == null ? 0 : songs.size();
        }

        @Override
        public final Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Row position doubles as the item id; the click handler indexes songs by position as
            // well.
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            // Rows are recycled, so each child view is looked up once, stored in the tag, and
            // reused when convertView comes back.
            SongViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.playlist_add_music_item, null, false);
                holder = new SongViewHolder();
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.choose_icon);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.choose_name);
                holder.subtitleView = (TextView) convertView
                        .findViewById(R.id.choose_subname);
                holder.itemLayout = (View) convertView
                        .findViewById(R.id.tone_item_layout);
                holder.downloadIcon = (ImageView) convertView
                        .findViewById(R.id.download_img);
                holder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.download_progress);
                convertView.setTag(holder);
            } else {
                holder = (SongViewHolder) convertView.getTag();
            }
            SongInfo song = this.songs.get(position);
            holder.titleView.setText(song.title);
            holder.subtitleView.setText(song.artist);
            // Both indicators start hidden on every bind, so a recycled row does not keep the
            // previous song's icon or spinner.
            if (holder.downloadIcon != null) {
                holder.downloadIcon.setVisibility(View.GONE);
            }
            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(View.GONE);
            }
            // The icon logic runs only when the layout contains both views.
            if (holder.downloadIcon != null && holder.progressBar != null) {
                // Type 0 songs show the import icon, switched to the success icon when the file at
                // path exists and its path contains the songs cache directory from PathManager.
                if (song.type == 0) {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.downloadIcon
                            .setImageResource(R.drawable.music_import);
                    holder.progressBar.setVisibility(View.GONE);
                    if (!TextUtil.isEmpty(song.path)) {
                        File file = new File(song.path);
                        if (file.exists()
                                && file.getPath().contains(
                                PathManager
                                        .getInstance(
                                                PlaylistAddMusicActivity.this
                                                        .getApplicationContext())
                                        .getCachePath(
                                                PathManager.PathTag.SONGS))) {
                            holder.downloadIcon
                                    .setImageResource(R.drawable.music_down_success);
                        }
                    }
                } else {
                    // Other types use songId as a numeric key to fetch a download status from
                    // MusicUtils.
                    try {
                        int songID = Integer.parseInt(song.songId);
                        int _downloadStatus = MusicUtils
                                .getSongDownloadStatus(
                                        getApplicationContext(), songID);
                        // Codes 190 and 193 show the waiting icon, 192 shows the spinner, and 200
                        // shows the success icon; any other code leaves both indicators hidden as
                        // reset above.
                        switch (_downloadStatus) {
                            case 190:
                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                holder.downloadIcon
                                        .setImageResource(R.drawable.music_wait_download);
                                holder.progressBar.setVisibility(View.GONE);
                                break;
                            case 192:
                                holder.downloadIcon.setVisibility(View.GONE);
                                holder.progressBar.setVisibility(View.VISIBLE);
                                break;
                            case 193:
                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                holder.downloadIcon
                                        .setImageResource(R.drawable.music_wait_download);
                                holder.progressBar.setVisibility(View.GONE);
                                break;
                            case 200:
                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                holder.downloadIcon
                                        .setImageResource(R.drawable.music_down_success);
                                holder.progressBar.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                    } catch (NumberFormatException e) {
                        // song id is not numeric: treat the song like a local one
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setImageResource(R.drawable.music_import);
                        holder.progressBar.setVisibility(View.GONE);
                        if (!TextUtil.isEmpty(song.path)) {
                            File file = new File(song.path);
                            if (file.exists()
                                    && file.getPath().contains(
                                    PathManager
                                            .getInstance(
                                                    PlaylistAddMusicActivity.this
                                                            .getApplicationContext())
                                            .getCachePath(
                                                    PathManager.PathTag.SONGS))) {
                                holder.downloadIcon
                                        .setImageResource(R.drawable.music_down_success);
                            }
                        }
                    }
                }
            }
            // The checkbox mirrors the SongInfo flag on every bind, since a recycled row may have
            // been checked for another song.
            if (song.selected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }

        private final class SongViewHolder {
            TextView titleView;
            TextView subtitleView;
            CheckBox checkBox;
            View itemLayout;
            ImageView downloadIcon;
            ProgressBar progressBar;
        }

        /**
         * Clears and drops the song list when the adapter is garbage-collected.
         */
        @Override
        protected final void finalize() throws Throwable {
            BeanLog.d("chenyanPlaylistAdd", "finalize");
            super.finalize();
            songs.clear();
            songs = null;
        }
    }

    /**
     * Makes the empty view visible and hands it to the ListView, which keeps it hidden whenever
     * the adapter has rows.
     */
    private void configEmptyView() {
        View mEmptyView = findViewById(R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);
        mChooseSongs.setEmptyView(mEmptyView);
    }

}
