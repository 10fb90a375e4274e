/*
 * Lets the user pick one or more stored playlists and adds the audio ids passed in the
 * "audioslist" extra to each of them. A worker thread queries the playlists through the content
 * provider, counts each playlist's songs, and hands the list to mHandler. mHandler replaces the
 * adapter data and resets the selection. Taps and select-all keep four pieces of state in step:
 * each item's selected flag, mChooseSongInfos, mChooseCount and mIsChooseAll. confirmOption builds
 * the playlist/audio pairs that are not already stored, bulk-inserts them on another thread, and
 * reports back through handler messages that show a toast and finish. The new-playlist button
 * opens CreatePlaylistActivity with request code 4, and a RESULT_OK reply reloads the list.
 */
package cn.dradaria.music;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseSelectActivity;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.imagemanager.MusicImageManager2;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AddToPlaylistActivity extends BaseSelectActivity implements MusicUtils.Defs{
    /**
     * One playlist row; selected is toggled by item clicks and select-all and read by getView, and
     * songCount is kept as text so it can be joined with the unit string.
     */
    private final class PlaylistInfo {
        private boolean selected = false;

        private String playlistId;

        private String name = null;

        private String songCount = "";

        private String imageUrl = "";
    }

    /**
     * Its items list is replaced as a whole by the handler on QUERY_SONGS rather than edited in
     * place.
     */
    private final class SongChooseAdapter extends BaseAdapter {
        private ArrayList<PlaylistInfo> items = new ArrayList<PlaylistInfo>();

        private LayoutInflater inflater;

        public SongChooseAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Guards against the null that finalize assigns to items.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChooseItemHolder holder = null;
            // New rows store their child views in a holder tag, and recycled rows reuse that
            // holder instead of looking the views up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.playlist_add_music_item, null, false);
                holder = new ChooseItemHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.choose_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.choose_name);
                holder.subnameText = (TextView) convertView.findViewById(R.id.choose_subname);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.imageView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ChooseItemHolder) convertView.getTag();
            }
            PlaylistInfo item = (PlaylistInfo) items.get(position);
            holder.nameText.setText(item.name);
            // For example, a songCount of "12" is shown as "12" followed by the song unit string.
            holder.subnameText.setText(item.songCount + getResources().getString(R.string.song_unit));
            BeanLog.v("imageurl", item.imageUrl + "    url");

            int width = (int) getResources().getDimension(R.dimen.default_album_artist_width);
            int height = (int) getResources().getDimension(R.dimen.default_album_artist_height);
            // The placeholder is set on every bind, so a recycled row does not keep the previous
            // item's picture when this item has no image URL.
            BitmapDrawable drawable = ThemeColor.getGridDrawable(AddToPlaylistActivity.this, width,
                    height, 0.7, R.drawable.ark_common_default_album_list);
            holder.imageView.setImageDrawable(drawable);

            if (!TextUtils.isEmpty(item.imageUrl)) {
                MusicImageManager2.cancelTask(holder.imageView);
                mImageManager.loadImage(item.imageUrl, holder.imageView);
            }
            // The checkbox is driven only by item.selected because the row view may have shown
            // another item before.
            if (item.selected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }

        private final class ChooseItemHolder {
            CheckBox checkBox;

            TextView nameText;

            TextView subnameText;
            ImageView imageView;
        }

        /**
         * Empties and nulls the list when the adapter is finalized; getCount then reports zero.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            items.clear();
            items = null;
        }
    }

    private ListView mChooseSongs;

    private SongChooseAdapter mAdapter;

    private Button mAddPlaylistBtn;

    /**
     * Selected playlists in the order they were picked; confirmOption reads the target playlist
     * ids from here.
     */
    private ArrayList<PlaylistInfo> mChooseSongInfos = new ArrayList<PlaylistInfo>();

    /**
     * Audio ids to add, taken from the intent; it stays null when the extra is absent, and
     * confirmOption then returns without doing anything after its selection check.
     */
    private long mAudioList[];

    /**
     * Kept equal to the number of selected items and compared with the list size to decide whether
     * everything is selected.
     */
    private int mChooseCount;

    private boolean mIsChooseAll;

    protected MusicImageManager2 mImageManager;

    private static final int QUERY_SONGS = 1;

    private static final int ADD_COMPLETE = 2;

    private static final int ADD_ERROR_EXSIST = 3;

    private static final int ADD_COMPLETE_NOINFO = 4;

    private static final int ADD_NO_SELECT = 5;

    private ProgressDialog mProgressDialog;

    private void showMessage(int strId){
        ToastUtil.showMessage(getApplicationContext(), strId, Toast.LENGTH_SHORT);
    }
    
    /**
     * Created while the activity is built on the main thread, so worker threads send their results
     * here to update views and finish.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_SONGS:
                    // A fresh list holds new PlaylistInfo objects, so the old selection is cleared
                    // rather than left pointing at objects no longer shown.
                    if (msg.obj instanceof ArrayList) {
                        clearData();
                        mIsChooseAll = false;
                        setSelectTitle(0);
                        mAdapter.items = ((ArrayList<PlaylistInfo>) msg.obj);
                    }
                    // Select-all is enabled only when at least one playlist exists.
                    if (mAdapter.items.size() > 0) {
                        mAdapter.notifyDataSetChanged();
                        mSelectAllImg.setEnabled(true);
                    } else {
                        mSelectAllImg.setEnabled(false);
                    }
                    break;
                case ADD_COMPLETE:
                    showMessage(R.string.add_playlist_success_tip);
                    // Only a successful insert sets RESULT_OK; the already-present case finishes
                    // without setting a result.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case ADD_ERROR_EXSIST:
                    showMessage(R.string.add_playlist_cancel_tip);
                    finish();
                    break;
                case ADD_COMPLETE_NOINFO:
                    finish();
                    break;
                case ADD_NO_SELECT:
                    showMessage(R.string.select_playlist_first);

                    break;
            }
        }
    };

    /**
     * Example: with three playlists and two selected, tapping the third raises the count to 3,
     * which equals the list size, so the all-selected state turns on; any deselect turns it off.
     */
    private AdapterView.OnItemClickListener mSongsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlaylistInfo item = mAdapter.items.get(position);
            if (item.selected) {
                mChooseSongInfos.remove(item);
                mChooseCount--;

                mIsChooseAll = false;
                setAllSelectIcon(false);
            } else {
                mChooseSongInfos.add(item);
                mChooseCount++;
                if (mChooseCount == mAdapter.items.size()) {

                    mIsChooseAll = true;
                    setAllSelectIcon(true);
                }
            }
            // The flag is flipped after the bookkeeping because the branch above reads its old
            // value.
            item.selected = !item.selected;
            setSelectTitle(mChooseCount);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("audioslist")) {
            mAudioList = intent.getLongArrayExtra("audioslist");
        }
        // The image loader caches in the image cache directory given by PathManager.
        mImageManager = MusicImageManager2.newInstance(this, PathManager.getInstance(this)
                .getCachePath(PathManager.PathTag.IMAGE), 30);
        initView();
        // init data;
        doQuery();
    }

     /**
      * Request code 4 matches the new-playlist launch in initView; a RESULT_OK reply reloads the
      * list.
      */
     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent intent) {
         switch (requestCode) {
         case 4:
             if (resultCode == RESULT_OK){
                 doQuery();
             }
             break;
         }

     }
    // UI==============================
    private void initView() {
        mChooseSongs = (ListView) findViewById(R.id.list_path);
        mAdapter = new SongChooseAdapter(this);
        mChooseSongs.setAdapter(mAdapter);
        mChooseSongs.setDivider(null);
        mChooseSongs.setOnItemClickListener(mSongsItemClick);
        mAddPlaylistBtn = (Button) findViewById(R.id.addplaylist);
        mAddPlaylistBtn.setVisibility(View.VISIBLE);
        mAddPlaylistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUmengEvent(getUmengEventId(), getUmengEventKey(), "new_playlist");
                Intent intent = new Intent();
                intent.setClass(AddToPlaylistActivity.this, CreatePlaylistActivity.class);
                startActivityForResult(intent, 4);
            }

        });
    }

    /**
     * The provider queries run off the main thread, and their result reaches the UI only through
     * mHandler.
     */
    private void doQuery() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                getSongsIds();
            }
        }.start();
    }

    private void getSongsIds() {
        // Takes only playlists with a non-empty name and playlist_type 1, sorted by name.
        String selectString = "playlist_name != '' and playlist_type = 1";
        Cursor cursor = getContentResolver().query(Uri.parse("content://nubia.music.preset/playlists"), null,
                selectString, null, "playlist_name");
        List<PlaylistInfo> list = new ArrayList<PlaylistInfo>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Intent data = new Intent().putExtra("playlist", cursor.getLong(0));
                int idIndex = cursor
                        .getColumnIndex("playlist_id");
                int nameIndex = cursor.getColumnIndex("playlist_name");
                int imgUrlIndex = cursor.getColumnIndex("image_url_120_120");

                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                String imgUrl = cursor.getString(imgUrlIndex);

                PlaylistInfo playlistInfo = new PlaylistInfo();
                // A second query per playlist counts its rows in playlistDatas; a null cursor
                // counts as zero songs.
                String where = "playlist_id = " + id;

                Cursor cursorSize = getContentResolver().query(
                        Uri.parse("content://nubia.music.preset/playlistDatas"),
                        null, where.toString(), null, null);
                int size = 0;
                if (cursorSize != null) {
                    size = cursorSize.getCount();
                    cursorSize.close();
                }
                playlistInfo.songCount = String.valueOf(size);
                playlistInfo.playlistId = String.valueOf(id);
                playlistInfo.name = name;
                playlistInfo.imageUrl = imgUrl;
                list.add(playlistInfo);

                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The list is sent even when it is empty, so the handler can disable select-all.
        Message msg = mHandler.obtainMessage(QUERY_SONGS);
        msg.obj = list;
        mHandler.sendMessage(msg);

    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed first so it does not outlive the window, and queued handler
        // messages are dropped so none acts on the destroyed activity.
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Example: two selected playlists and three audio ids give an array of 6 slots; only the pairs
     * not already stored are filled, and the array is then cut to that count.
     */
    @Override
    public void confirmOption() {
        final int count = mChooseSongInfos.size();
        long[] playlistIds = null;
        if (count > 0) {
            playlistIds = new long[count];
            for (int i = 0; i < count; i++) {
                playlistIds[i] = Long.valueOf(mChooseSongInfos.get(i).playlistId);
            }
        } else {
            // Nothing selected: the user gets a prompt, and no insert thread starts.
            mHandler.sendEmptyMessage(ADD_NO_SELECT);
            return;
        }
        final long[] fPlaylistIds = playlistIds;
        BeanLog.d("PlaylistAdd", "mAddClick");
        // Without audio ids, it returns silently with no message.
        if (mAudioList == null || mAudioList.length == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                int index = 0;
                int length = mAudioList.length;

                ContentValues[] values = new ContentValues[length * count];

                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < mAudioList.length; j++) {
                        if (!MusicUtils.isInPlayList(AddToPlaylistActivity.this, fPlaylistIds[i],
                                mAudioList[j])) {
                            ContentValues v = new ContentValues();
                            v.put("playlist_id", fPlaylistIds[i]);
                            v.put("audio_id", mAudioList[j]);
                            values[index++] = v;
                        }
                    }
                }
                // An index of 0 means every pair was already stored, so the user is told the add
                // was skipped.
                if (index == 0) {
                    mHandler.sendEmptyMessage(ADD_ERROR_EXSIST);
                } else {
                    values = Arrays.copyOf(values, index);
                    int add = getContentResolver().bulkInsert(
                            Uri.parse("content://nubia.music.preset/playlistDatas"), values);
                    // ADD_COMPLETE is sent only when the provider reports inserted rows; otherwise
                    // no message is sent and the screen stays open.
                    if (add > 0) {
                        mHandler.sendEmptyMessage(ADD_COMPLETE);
                    }
                }
            }
        }.start();
    }

    /**
     * Resets the count, the select-all icon and the chosen list, but not each item's selected flag
     * or mIsChooseAll, which callers set themselves.
     */
    private void clearData() {
        mChooseCount = 0;
        setAllSelectIcon(false);
        mChooseSongInfos.clear();
    }

    @Override
    public void allSelectOption() {
        // A second select-all while everything is selected clears the selection; otherwise every
        // item is marked and added.
        if (mIsChooseAll) {
            clearData();
            for (int i = 0; i < mAdapter.items.size(); i++) {
                mAdapter.items.get(i).selected = false;
            }
        } else {
            mChooseCount = mAdapter.items.size();
            setAllSelectIcon(true);
            for (int i = 0; i < mChooseCount; i++) {
                mAdapter.items.get(i).selected = true;
                mChooseSongInfos.add(mAdapter.items.get(i));
            }
        }
        mIsChooseAll = !mIsChooseAll;
        setSelectTitle(mChooseCount);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * The event id and key are both the class's simple name.
     */
    private String getUmengEventId() {
        return AddToPlaylistActivity.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return AddToPlaylistActivity.class.getSimpleName();
    }
    /**
     * Does nothing unless StatisticsEvent.UMENG_OPEN is true, and sends a single key/value pair.
     */
    private void doUmengEvent(String eventId, String eventKey, String eventValue){
        if(StatisticsEvent.UMENG_OPEN){
            HashMap<String, String> para = new HashMap<String, String>();
            para.put(eventKey, eventValue);
            StatisticsEvent.onEvent(this, eventId, para);
        }
    }
}
