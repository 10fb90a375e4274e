/*
 * Lets the user pick which scanned music folders to import, then writes the choice to content
 * providers and returns it to the caller. onCreate registers a media-state receiver, starts a
 * worker HandlerThread and loads the scanned folder map and list. onResume posts GET_FOLDER_LIST
 * to the worker, which calls listChild and then posts FOLDER_LIST to the main handler, which fills
 * the adapter. mSelectedPathList and each AudioFolder's mFolderIsChecked flag are kept in step by
 * the adapter, the click listener and allSelectOption. confirmOption writes songs first, then
 * black/white rows, sets the result, clears shared data and finishes.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseSelectActivity;
import cn.dradaria.music.db.DatabaseUnit;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.MediaInfo;
import cn.dradaria.music.scan.MusicScanFoundFolder;
import cn.dradaria.music.scan.MusicScanFoundFolder.AudioFolder;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CompositeDir;
import cn.dradaria.music.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Selection screen whose confirm and select-all actions come from BaseSelectActivity through the
 * confirmOption and allSelectOption overrides.
 */
public class SelectMusicFolderActivity extends BaseSelectActivity {

    public static final String TAG = "SelectMusicFolderActivity";
    /**
     * Root of the CompositeDir tree; onResume falls back to it and a mount broadcast rebuilds it.
     */
    public static final String ROOT_DIR = "/./storage/";

    private ListView mListView;
    private CompositeDir mRoot;
    private CompositeDir mCurrent;
    private FolderAdapter mAdapter;
    /**
     * GET_FOLDER_LIST and REFESH_SELECTED_LIST go to the worker handler, FOLDER_LIST to the main
     * handler.
     */
    private static final int GET_FOLDER_LIST = 10;
    private static final int FOLDER_LIST = 11;
    private static final int REFESH_SELECTED_LIST = 12;
    private HandlerThread mQueryThread;
    private QueryHandler mAsyncHandler;
    /**
     * Paths of checked folders, mirrored by mFolderIsChecked == 1; set to null by clear(), which
     * confirmOption and allSelectOption test for.
     */
    private ArrayList<String> mSelectedPathList = new ArrayList<String>();
    /**
     * confirmOption polls this flag every 10 ms until it is true before writing anything.
     */
    private boolean mIsRefreshFinished = true;
    /**
     * Running total of songs in selected folders, summed in updateSelectedAudioToDatabase and
     * returned as add_song_count.
     */
    private int mSelectedSongCnt = 0;
    private boolean mIsSelectAll = false;
    /**
     * Scan result keyed by folder path; its keys are matched against the entries of
     * mSelectedPathList.
     */
    private HashMap<String, ArrayList<MediaInfo>> mFolderHashMap = null;
    /**
     * Master folder list: sorted in place on first display, and shrunk by
     * updateBlackWhiteTableUsePath.
     */
    private ArrayList<AudioFolder> mFolders = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data URI, and an IntentFilter without a matching scheme
        // would not receive them.
        f.addDataScheme("file");
        registerReceiver(mScanListener, f);

        // The worker looper backs mAsyncHandler so listChild runs off the main thread.
        mQueryThread = new HandlerThread("getFolderThread");
        mQueryThread.start();
        mAsyncHandler = new QueryHandler(mQueryThread.getLooper());

        // Folder data is loaded before the view; the first list query is posted later from
        // onResume.
        initFoundMusicFolder();
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stop the worker, drop queued messages and null both handlers; doGetFolderList checks for
        // a null main handler, so a query that finishes late posts nothing.
        unregisterReceiver(mScanListener);
        mQueryThread.quit();
        mAsyncHandler.removeCallbacksAndMessages(null);
        mAsyncHandler = null;
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler = null;
        // With mFolders null, a late FOLDER_LIST message is ignored by the main handler.
        if (mFolderHashMap != null) {
            mFolderHashMap.clear();
            mFolderHashMap = null;
        }
        if (mFolders != null) {
            mFolders.clear();
            mFolders = null;
        }
        super.onDestroy();
    }

    /**
     * Null results from the scan are replaced by empty collections, so later loops need no null
     * check on them.
     */
    private void initFoundMusicFolder() {
        mFolderHashMap = MusicScanFoundFolder.getFoundMusicHashmap();
        if (null != mFolderHashMap) {
            BeanLog.d(TAG, "initFoundMusicFolder() hashmap.size="+mFolderHashMap.size());
        }
        if (null == mFolderHashMap) {
            mFolderHashMap = new HashMap<String, ArrayList<MediaInfo>>();
        }

        mFolders = MusicScanFoundFolder.getFoundMusicFolder();
        if (null == mFolders) {
            mFolders = new ArrayList<AudioFolder>();
        }
        if (null != mFolders) {
            BeanLog.d(TAG, "initFoundMusicFolder() folders.size="+mFolders.size());
        }
    }
    
    /**
     * Keeps its own copy of the folder list for display; each row shows the name, an optional
     * description, the song count and a check box.
     */
    private final class FolderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private ArrayList<AudioFolder> folders = new ArrayList<AudioFolder>();

        public FolderAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebuilds the selection from the flags, e.g. three folders with two flagged 1 give a
         * two-path list and a title count of 2.
         */
        public void updateFolders(ArrayList<AudioFolder> audioFolders) {
            folders.clear();
            mSelectedPathList.clear();
            if (null != audioFolders) {
                folders.addAll(audioFolders);
                for (AudioFolder af : audioFolders) {
                    if (null != af && 1 == af.mFolderIsChecked) {
                        mSelectedPathList.add(af.mFolderPath);
                    }
                }
            }
            refreshTopSelectTitle(mSelectedPathList.size());
        }

        @Override
        public int getCount() {
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders == null ? null : folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through ViewHolder and fills them from the folder at this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.custom_path_item, null);
                holder.folderName = (TextView)convertView.findViewById(R.id.folder_name);
                 holder.songCount = (TextView)convertView.findViewById(R.id.folder_song_count);
                 holder.checkBox = (CheckBox)convertView.findViewById(R.id.folder_checkbox);
                 holder.checkLayout = (LinearLayout)convertView.findViewById(R.id.chk_lay);
                 holder.description = (TextView)convertView.findViewById(R.id.folder_Description);
                 convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            String folderName = "";
            String folderDescription = "";
            int songCnt = 0;
            boolean isChecked = false;
            if (null != folders && folders.get(position) != null) {
                AudioFolder folder = folders.get(position);
                folderName = folder.mFolderName;
                // For these three fixed two-level names, only the text before the slash is shown,
                // e.g. "a/b" becomes "a".
                if ("tencent/MobileQQ".equals(folderName) ||
                    "tencent/Qqmail".equals(folderName) ||
                    "netease/cloudmusic".equals(folderName)) {
                    int index = folderName.indexOf("/");
                    folderName = folderName.substring(0,index);
                }
                songCnt = folder.mFolderSongCount;
                if (1 == folders.get(position).mFolderIsChecked) {
                    isChecked = true;
                    // The contains check stops a row that is drawn again from adding its path
                    // twice.
                    if (null != mSelectedPathList && !mSelectedPathList.contains(folders.get(position).mFolderPath)) {
                        mSelectedPathList.add(folders.get(position).mFolderPath);
                    }
                }
                folderDescription = folder.mFolderDescription;
                // The description is wrapped in parentheses only when it is non-empty, so an empty
                // description shows nothing.
                if (!TextUtils.isEmpty(folderDescription)) {
                    folderDescription = "(" + folderDescription + ")";
                }
                
            }
            BeanLog.d(TAG, "getview,name:"+folderName+",desc:"+folderDescription+"checked:"+isChecked+",songCnt:"+songCnt);
            holder.folderName.setText(folderName);

            holder.description.setText(folderDescription);

            holder.checkBox.setChecked(isChecked);
            String songString = getResources().getString(R.string.scan_found_song);
            // The count is followed by the string resource text, e.g. 12 plus the scan_found_song
            // text.
            holder.songCount.setText(String.valueOf(songCnt)+songString);

            return convertView;
        }

        private final class ViewHolder {
            TextView folderName;
            TextView description;
            TextView songCount;
            CheckBox checkBox;
            LinearLayout checkLayout;
        }

    }
    
    private void initView() {

        // Browsing state starts at the root directory.
        mRoot = new CompositeDir(ROOT_DIR);
        mCurrent = mRoot;

        mListView = (ListView)findViewById(R.id.list_path);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
   mListView.setLongClickable(false);
    
    }

      @Override
    protected void onResume() {

        // Climb to the nearest ancestor that still exists, e.g. after removed storage, and use the
        // root if none is left.
        while ((mCurrent != null)&& !mCurrent.isFileExist()) {
            mCurrent = mCurrent.getParent();
        }

        if (mCurrent == null) {
            mCurrent = mRoot;
        }
        getFolderList();
        super.onResume();
    }
    
    private void getFolderList() {
            // Only queues the request; the work happens on the worker thread in doGetFolderList.
            Message msg = mAsyncHandler.obtainMessage();
        msg.what = GET_FOLDER_LIST;
            mAsyncHandler.sendMessage(msg);
    }
    
    /**
     * Runs on mQueryThread's looper, so its cases execute off the main thread.
     */
    private final class QueryHandler extends Handler {
        public QueryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case GET_FOLDER_LIST:
                    doGetFolderList();
                    break;

                case REFESH_SELECTED_LIST:
                    mIsRefreshFinished = false;
                    mIsRefreshFinished = true;
                    break;

                default:
                    break;
            }
        }

    }
    
    /**
     * Runs on the worker thread; copying mMainHandler into a local keeps the null check and the
     * send on the same reference even if onDestroy nulls the field.
     */
    private void doGetFolderList() {

        mCurrent.listChild();
        Handler mainHandler = mMainHandler;
        if (null == mainHandler) {
            return;
        }
        // Drops a not-yet-handled FOLDER_LIST, so back-to-back queries lead to one refresh.
        mainHandler.removeMessages(FOLDER_LIST);
        Message msg = mainHandler.obtainMessage();
        msg.what = FOLDER_LIST;
        mainHandler.sendMessage(msg);
    }
    
    /**
     * Created with no looper argument during construction, so it uses the main looper; all adapter
     * and ListView work happens here.
     */
    private Handler mMainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOLDER_LIST:
                    // A list that arrives after onDestroy has nothing left to fill.
                    if (null == mFolders) {
                        break;
                    }
                    // The first result creates the adapter, sorts mFolders once and attaches the
                    // click listener; later results only reload the adapter.
                    if (null == mAdapter) {
                        mAdapter = new FolderAdapter(SelectMusicFolderActivity.this);
                        mFolders = getSortedAudioFolders(mFolders);
                    mAdapter.updateFolders(mFolders);
                        mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new ItemClickListener());
                    } else {
                        mAdapter.updateFolders(mFolders);
                    mAdapter.notifyDataSetChanged();
                    }
                break;
            }
        }
    };
    
    /**
     * Select-all is shown only when every folder is selected and at least one exists, e.g. 3 of 3
     * is true, while 0 of 0 and 2 of 3 are false.
     */
    private void refreshTopSelectTitle(long count) {
        BeanLog.d(TAG, "refreshTopSelectTitle");
        setSelectTitle(count);
        if (null != mFolders && mFolders.size() == count && 0 != mFolders.size()) {
            mIsSelectAll = true;
        } else {
            mIsSelectAll = false;
        }
        setAllSelectIcon(mIsSelectAll);
    }
    
    /**
     * On unmount or bad removal the screen closes; on mount the tree is rebuilt from the root and
     * the list is queried again.
     */
    private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                ToastUtil.showMessage(SelectMusicFolderActivity.this,R.string.sd_removed);
                finish();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                MusicUtils.hideDatabaseError(SelectMusicFolderActivity.this);
                BeanLog.v(TAG,"mount action:"+action);
                mRoot = new CompositeDir(ROOT_DIR);
                mCurrent = mRoot;
                getFolderList();
            }
        }
    };


    // Orders whitelisted checked folders first, then whitelisted unchecked, then blacklisted
    private ArrayList<AudioFolder> getSortedAudioFolders(ArrayList<AudioFolder> audioFolders){
        if (audioFolders == null) {
            BeanLog.e(TAG,"getSortedAudioFolders, audioFolders is null");
        }

        // Folders whose whitelist flag is neither 1 nor 2 go into no group and are dropped; each
        // group keeps its input order.
        ArrayList<AudioFolder> checkedList = new ArrayList<AudioFolder>();
        ArrayList<AudioFolder> nochackedList = new ArrayList<AudioFolder>();
        ArrayList<AudioFolder> blackList = new ArrayList<AudioFolder>();
        for(AudioFolder audioFolder: audioFolders) {
            if (1 == audioFolder.mFolderIsWhtList) {
                if (1 == audioFolder.mFolderIsChecked) {
                    checkedList.add(audioFolder);
                } else {
                    nochackedList.add(audioFolder);
                }
            } else if (2 == audioFolder.mFolderIsWhtList) {
                blackList.add(audioFolder);
            }
        }
    
        // The input list is reordered in place, so the caller's reference (mFolders) now holds the
        // sorted, possibly shorter list.
        audioFolders.clear();
        audioFolders.addAll(checkedList);
        audioFolders.addAll(nochackedList);
        audioFolders.addAll(blackList);
        checkedList.clear();
        nochackedList.clear();
        blackList.clear();
        return audioFolders;
    }

    /**
     * Toggles the tapped folder's flag and its path in mSelectedPathList together, then refreshes
     * the title and the rows.
     */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view,final int position,
            final long id) {
            if ((null == mAdapter) || (null == mAdapter.folders)) {
                return;
                } else {
                    AudioFolder audioFolder = mAdapter.folders.get(position);
                    if (null == audioFolder) {
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                    if (null != mSelectedPathList) {
                        // Flags other than 0 or 1 are left unchanged and the path list is not
                        // touched.
                        if (0 == audioFolder.mFolderIsChecked) {
                            mSelectedPathList.add(audioFolder.mFolderPath);
                            audioFolder.mFolderIsChecked = 1;
                        } else if (1 == audioFolder.mFolderIsChecked) {
                            mSelectedPathList.remove(audioFolder.mFolderPath);
                            audioFolder.mFolderIsChecked = 0;
                        }
                        refreshTopSelectTitle(mSelectedPathList.size());
                    }
                    mAdapter.notifyDataSetChanged();
                    
                }
        }

    }
    
    /**
     * For each selected path found in the scan map, converts its MediaInfo entries to
     * ContentValues and bulk-inserts them, then prunes missing tracks.
     */
    private void updateSelectedAudioToDatabase() {
        
        if (null != mSelectedPathList) {
             for(String path:mSelectedPathList) {
                if (null == mFolderHashMap) {
                    break;
                }
                if (mFolderHashMap.containsKey(path)) {
                    ArrayList<MediaInfo> mediaList = mFolderHashMap.get(path);
                    // Adds this folder's songs, e.g. selected folders with 5 and 3 songs add 8 to
                    // the total.
                    mSelectedSongCnt += mediaList.size();
                    ContentValues[] values = new ContentValues[mediaList.size()];
                    for(int i=0;i<values.length;i++) {
                        values[i] = mediaList.get(i).convertToContentValues();
                    }
                    getContentResolver().bulkInsert(Uri.parse("content://nubia.music.preset/musicInfos"),values);
                }

            }
            MusicUtils.deleteUnExistTracks(this);

            // With nothing selected, rows that have a parent_path are deleted.
            if (mSelectedPathList.size() == 0) {
                BeanLog.d(TAG, "updateSelectedAudioToDatabase, delete local music db when select nothing");
            getContentResolver().delete(Uri.parse("content://nubia.music.preset/musicInfos"), "parent_path is not null ", null);
            }
        BeanLog.d(TAG, "updateSelectedAudioToDatabase, mSelectedSongCnt:" + mSelectedSongCnt);
        } else {
            BeanLog.d(TAG, "updateSelectedAudioToDatabase, mSelectedPathList is null");
        }
    }
    
    /**
     * Inserts a selected row for each chosen folder and removes it from mFolders, so the folders
     * left are the unselected ones, which are then updated to folder_is_selected 0.
     */
    private void updateBlackWhiteTableUsePath() {
        if (mSelectedPathList == null) {
            BeanLog.d(TAG, "updateBlackWhiteTableUsePath, mSelectedPathList is null");
            return;
        } else {
            for(String path: mSelectedPathList) {
                BeanLog.d(TAG, "updateBlackWhiteTableUsePath,select:"+path);
                for (AudioFolder folder: mFolders) {
                    String folderPath = folder.mFolderPath;
                    if (folderPath.equals(path)) {
                        ContentValues values = new ContentValues();
                        values.put("folder_name", folder.mFolderName);
                        values.put("folder_description", folder.mFolderDescription);
                        values.put("folder_is_checked", folder.mFolderIsChecked);
                        values.put("folder_is_whitelist", folder.mFolderIsWhtList);
                        values.put("folder_path", folder.mFolderPath);
                        values.put("folder_is_selected", 1);
                        getContentResolver().insert(DatabaseUnit.BLACKWHITE_URI, values);
                        // Breaking right after the removal keeps the for-each loop from continuing
                        // over a modified list, which would throw ConcurrentModificationException.
                        mFolders.remove(folder);
                        break;
                    }
                }
            }
        BeanLog.d(TAG, "updateBlackWhiteTableUsePath,unSelected Folders cnt:"+mFolders.size());

            //Folders cnt is unselected audios
            for(AudioFolder folder: mFolders) {
             BeanLog.d(TAG, "updateBlackWhiteTableUsePath, unSlected:"+folder.mFolderPath);
                String filter = "folder_path = ?";
                ContentValues values = new ContentValues();
            values.put("folder_is_selected",0);
                getContentResolver().update(DatabaseUnit.BLACKWHITE_URI, values,""+filter, new String[] {folder.mFolderPath});
                
            }
        }
    }
    
    /**
     * Empties and nulls the selection and folder data and clears the shared scan result in
     * MusicScanFoundFolder.
     */
    private void clear() {
        if (null != mSelectedPathList) {
            mSelectedPathList.clear();
            mSelectedPathList = null;
        }
        MusicScanFoundFolder.clear();
        if (null != mFolderHashMap) {
            mFolderHashMap.clear();
            mFolderHashMap = null;
        }
        
        if (null != mFolders) {
            mFolders.clear();
            mFolders = null;
        }
    }
    

    /**
     * The songs are written before the black/white table, because updateBlackWhiteTableUsePath
     * removes selected folders from mFolders.
     */
    @Override
    public void confirmOption() {
        BeanLog.d(TAG, "confirmOption, confirm select folder");

        while(mIsRefreshFinished == false) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (null != mSelectedPathList) {
            updateSelectedAudioToDatabase();
            updateBlackWhiteTableUsePath();
                Intent intent = new Intent();
            // A copy is passed because clear() empties mSelectedPathList right after.
            intent.putStringArrayListExtra("select_path_list",new ArrayList<String>(mSelectedPathList));
            intent.putExtra("add_song_count",mSelectedSongCnt);
            setResult(Activity.RESULT_OK, intent);
        } else {
            // Reached only once clear() has already run and nulled the list.
            setResult(Activity.RESULT_CANCELED);
        }
        clear();
        finish();
    }

    /**
     * Flips between checking and unchecking every folder, keeping the flags, the path list and the
     * title in step.
     */
    @Override
    public void allSelectOption() {
        BeanLog.d(TAG, "allSelectOption, select all:"+mIsSelectAll);

        // After clear() or while finishing, the nulled collections make this a no-op.
        if (isFinishing() || null == mFolders || null == mSelectedPathList) {
            BeanLog.d(TAG, "allSelectOption, select all return: "+isFinishing());
            return;
        }

        mIsSelectAll = !mIsSelectAll;
        
        if (!mIsSelectAll) {
            for (AudioFolder af : mFolders) {
                af.mFolderIsChecked = 0;
            }
            // The count is passed as 0 directly, so the title is correct even though the list is
            // cleared on the next line.
            refreshTopSelectTitle(0);
            mSelectedPathList.clear();
        } else {
            mSelectedPathList.clear();
            for (AudioFolder af : mFolders) {
                af.mFolderIsChecked = 1;
                mSelectedPathList.add(af.mFolderPath);
            }
            // Passing the full size marks select-all, because refreshTopSelectTitle compares it to
            // mFolders.size().
            refreshTopSelectTitle(mFolders.size());
        }
        
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    
}
