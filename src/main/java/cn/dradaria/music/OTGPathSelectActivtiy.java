/*
 * A folder picker for the OTG storage: it lists the entries of the current directory and lets the
 * user move down by tapping folders and back up with breadcrumb labels or the back key. The user
 * can also create a folder, then return the storage root and chosen folder as the result. Listings
 * are read on a background HandlerThread through QueryHandler and posted as sorted lists to
 * UiHandler on the main thread, which hands them to the adapter. mCurrentPath is set as soon as a
 * listing is requested, and mShowPathCacheSet holds one File per breadcrumb view in mSelectPath,
 * kept in the same order.
 */
package cn.dradaria.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MediaFileUtil;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseListActivity;
import cn.dradaria.music.data.FileInfo;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class OTGPathSelectActivtiy extends BaseListActivity {
	private static final String TAG = OTGPathSelectActivtiy.class.getSimpleName();
    /**
     * While false, HiddenFileFilter drops hidden entries from every listing, and new folders that
     * turn out hidden are not added to the list.
     */
    private boolean mIsShowHiddenFile = false;
    private BitmapDrawable mDefaultFolderbmp;
    private BitmapDrawable mDefaultAudiobmp;
    private BitmapDrawable mDefaultOtherbmp;
    private ImageButton mSelectCancel;
    private ImageButton mSelectOk;
    private LinearLayout mSelectPath;
    private Button mNewFolder;
    private ListView mListView;
    /**
     * Parallel to the child views of mSelectPath: index i holds the File of the i-th breadcrumb
     * label, so every add or remove must touch both together.
     */
    private ArrayList<File> mShowPathCacheSet;
    private FileListAdapter mAdapter;
    /**
     * Codes shared by both handlers; on QueryHandler this one requests a listing, while on
     * UiHandler the same value triggers setColorView.
     */
    private static final int ASYNC_QUERY_FOLDER = 0;
    private static final int UPDATE_FOLDER = 1;
    private static final int MSG_PATH_UNEXIST = 2;
    private QueryHandler mAsyncHandler;
    private UiHandler mUIHandler;
    private HandlerThread mQueryThread;

    private HorizontalScrollView mHorizScroll;
    private NubiaColorView mGridentView;
    /**
     * Request code for FileNameInputActivity; its value equals UPDATE_FOLDER, but the two are used
     * by different mechanisms and never meet.
     */
    private static final int NEW_FOLDER = 1;

    /**
     * Updated when a listing is queued, not when it arrives, so saving or creating a folder always
     * uses the folder most recently navigated to.
     */
    private String mCurrentPath;
    private String mOTGRootPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.path_select_layout);
        ThemeColor.TransparentTaskBar(this);

        // initPath must run first, because the breadcrumb root and the first query both read
        // mOTGRootPath or mCurrentPath. initView must run before initQueryFolder, because
        // doQueryFolder posts to mUIHandler, which is created in initListView.
        initPath();
        initView();
        initQueryFolder();
    }

    private void initPath() {
        mOTGRootPath = MusicUtils.getOtgStoragePath();
        mCurrentPath = mOTGRootPath;
    }

    private void initView() {
        initDefaultFolderBmp();
        initHorizontalPathArea();
        initListView();
        initButtonView();
    }

    private void initButtonView() {
        mSelectCancel = (ImageButton) findViewById(R.id.select_cancel);
        mSelectCancel.setOnClickListener(mButtonClick);
        mSelectOk = (ImageButton) findViewById(R.id.select_ok);
        mSelectOk.setOnClickListener(mButtonClick);
        mNewFolder = (Button) findViewById(R.id.new_folder);
        mNewFolder.setOnClickListener(mButtonClick);
    }

    private void initListView() {
        mUIHandler = new UiHandler(getMainLooper(), this);
        mGridentView = (NubiaColorView) findViewById(R.id.graident_view);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mListItemClick);
        mListView.setLongClickable(false);
        mAdapter = new FileListAdapter(this);
        mListView.setAdapter(mAdapter);
        // Posting ASYNC_QUERY_FOLDER to the main looper with no delay makes setColorView run on a
        // later loop pass, after onCreate has returned.
        Message uiMsg = mUIHandler.obtainMessage();
        uiMsg.what = ASYNC_QUERY_FOLDER;
        mUIHandler.sendMessageDelayed(uiMsg, 0);
    }

    private void initHorizontalPathArea() {
        mShowPathCacheSet = new ArrayList<File>();
        mHorizScroll = (HorizontalScrollView) findViewById(R.id.folder_tip_view);
        mSelectPath = (LinearLayout) findViewById(R.id.file_path_container);
        // The root breadcrumb is a FileInfo carrying a localized display name; later crumbs are
        // the plain Files of tapped folders.
        FileInfo info = new FileInfo(mOTGRootPath);
        info.setDisPlayName(getResources().getString(R.string.otg_storage));
        showPath(info, true);
    }

    private void addPathTextView(File file) {
        final TextView pathView = (TextView) View.inflate(this, R.layout.path_text_layout, null);
        pathView.setText(file.getName());
        pathView.setTag(file);
        pathView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listFileOnClickPath(v);

            }
        });
        mSelectPath.addView(pathView);
        // Scrolling waits for the next layout pass so the new label has a measured width. The
        // listener removes itself so it fires once. HorizontalScrollView clamps the oversized x
        // target, so the row ends up scrolled fully to its end.
        pathView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                pathView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mHorizScroll.smoothScrollTo(mSelectPath.getWidth() + pathView.getWidth(), 0);
            }

        });
    }

    private void removePathTextView() {
        // Pops the last label and its File together; it is only reached from onBackPressed when
        // moving up one level.
        mSelectPath.removeViewAt(mSelectPath.getChildCount() - 1);
        mShowPathCacheSet.remove(mShowPathCacheSet.size() - 1);
        mSelectPath.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                mSelectPath.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mHorizScroll.smoothScrollTo(mSelectPath.getWidth(), 0);
            }
        });
    }

    private void listFileOnClickPath(View v) {
        File file = (File) v.getTag();
        // Tapping the label of the folder already shown does nothing. Otherwise that folder is
        // listed and every crumb after it is cut. Example: with crumbs root, A, B and B current,
        // tapping A (child 1) gives index 2. Two cache entries are kept, and 3 - 2 = 1 view is
        // removed.
        if (!file.getPath().equals(mCurrentPath)) {
            queryFolders(file.getPath());
            int index = mSelectPath.indexOfChild(v) + 1;
            subShowPathCacheSet(index);
            mSelectPath.removeViews(index, mSelectPath.getChildCount() - index);
        }
    }

    private void subShowPathCacheSet(int index) {
        ArrayList<File> newList = new ArrayList<File>();
        // retainAll keeps every entry equal to one of the first index entries. For a chain of
        // distinct parent and child paths, this is exactly the first index entries.
        newList.addAll(mShowPathCacheSet.subList(0, index));
        mShowPathCacheSet.retainAll(newList);
    }

    private View.OnClickListener mButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_cancel:
                    cancelSelect();
                    break;
                case R.id.select_ok:
                    saveSelect();
                    break;
                case R.id.new_folder:
                    createNewFolder();
                default:
                    break;
            }
        }
    };
    private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Files cannot be entered and only produce a toast. A folder is listed and pushed as a
            // new breadcrumb.
            File file = (File) parent.getItemAtPosition(position);
            if (file.isFile()) {
                ToastUtil.showMessage(OTGPathSelectActivtiy.this, R.string.failed_to_click_file);
            } else {
                queryFolders(file.getPath());
                showPath(file, true);
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (NEW_FOLDER == requestCode && Activity.RESULT_OK == resultCode) {
            // FileInfo's result comes back with the typed folder name in the "name" extra; the
            // folder is created only when that extra is present.
            if (data.hasExtra("name")) {
                String name = data.getStringExtra("name");
                BeanLog.d(TAG, "create folder name=" + name);
                doCreateFolder(name);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // At the root, or with no current path, the activity closes as usual. Deeper down, the
        // parent is listed and the last breadcrumb is popped, which keeps crumbs and path in step.
        if (mCurrentPath == null)
            super.onBackPressed();
        else if (mCurrentPath.equals(mOTGRootPath)) {
            super.onBackPressed();
        } else {
            queryFolders(new File(mCurrentPath).getParent());
            showPath(null, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped before the thread stops, so no queued listing or UI update
        // runs against the destroyed activity.
        mUIHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.removeCallbacksAndMessages(null);
        mQueryThread.quit();
        mQueryThread = null;
    }

    /**
     * When add is false, the file argument is ignored and the last crumb is removed instead.
     */
    private void showPath(File file, boolean add) {
        if (add) {
            addPathTextView(file);
            mShowPathCacheSet.add(file);
        } else {
            removePathTextView();
        }
    }

    private void initQueryFolder() {
        mQueryThread = new HandlerThread("query_folder", 5);
        mQueryThread.start();
        // The handler is bound to the worker looper, so doQueryFolder and its file-system calls
        // run off the main thread.
        mAsyncHandler = new QueryHandler(mQueryThread.getLooper(), this);
        queryFolders(mCurrentPath);
    }

    private void queryFolders(String path) {
        mCurrentPath = path;
        // Dropping an earlier request that has not been handled yet means rapid taps list only the
        // newest path. A listing already in progress still posts its result.
        mAsyncHandler.removeMessages(ASYNC_QUERY_FOLDER);
        Message msg = mAsyncHandler.obtainMessage(ASYNC_QUERY_FOLDER);
        msg.obj = path;
        mAsyncHandler.sendMessage(msg);
    }

    private void doQueryFolder(String path) {
        // A missing path, such as a removed OTG device, leads to pathUnexist, which shows a toast
        // and closes the picker.
        if (!new File(path).exists()) {
            mUIHandler.sendEmptyMessage(MSG_PATH_UNEXIST);
        } else {
            File[] list = new File(path).listFiles(new HiddenFileFilter());
            // listFiles returns null on an I/O error or for a non-directory; an empty array then
            // shows an empty folder instead of crashing.
            if (list == null) {
                list = new File[0];
            }
            // TreeSet sorts by File.compareTo, i.e. by full pathname, with folders and files
            // mixed. Under case-sensitive ordering, entries "b.mp3", "a" and "A" come out as "A",
            // "a", "b.mp3".
            TreeSet<File> set = new TreeSet<File>(Arrays.asList(list));
            ArrayList<File> tmpList = new ArrayList<File>(set);
            Message uiMsg = mUIHandler.obtainMessage(UPDATE_FOLDER);
            uiMsg.obj = tmpList;
            mUIHandler.sendMessage(uiMsg);
        }
    }

    public class HiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return mIsShowHiddenFile ? true : !pathname.isHidden();
        }
    }

    // ===============================handler====================================
    private final static class QueryHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity in memory; work is
         * skipped once it has been collected.
         */
        private WeakReference<OTGPathSelectActivtiy> activityRef;

        public QueryHandler(Looper looper, OTGPathSelectActivtiy activity) {
            super(looper);
            activityRef = new WeakReference<OTGPathSelectActivtiy>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ASYNC_QUERY_FOLDER:
                    String path = (String) msg.obj;
                    OTGPathSelectActivtiy context = activityRef.get();
                    if (context != null) {
                        context.doQueryFolder(path);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private final static class UiHandler extends Handler {
        private WeakReference<OTGPathSelectActivtiy> activityRef;

        public UiHandler(Looper looper, OTGPathSelectActivtiy activity) {
            super(looper);
            activityRef = new WeakReference<OTGPathSelectActivtiy>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity is resolved once per message, and each case does nothing if it is gone.
            OTGPathSelectActivtiy context = activityRef.get();
            switch (msg.what) {
                case MSG_PATH_UNEXIST:
                    if (context != null) {
                        context.pathUnexist();
                    }
                    break;
                case UPDATE_FOLDER:
                    List<File> list = (List<File>) msg.obj;
                    if (context != null) {
                        context.notifyUIUpdate(list);
                    }
                    break;
                case ASYNC_QUERY_FOLDER:
                    if (context != null) {
                        context.setColorView();
                    }
                    break;

                default:
                    break;
            }

        }

    }

    private void createNewFolder() {
        Intent intent = new Intent(this, FileNameInputActivity.class);
        // The input screen receives the folder the new one will be created in.
        intent.putExtra("path", mCurrentPath);
        startActivityForResult(intent, NEW_FOLDER);
    }

    private void doCreateFolder(String fileName) {
        // A name starting with a dot creates a hidden folder, so the user is asked to confirm
        // first; "." itself goes straight to creation.
        if (startWithDot(fileName)) {
            showConfirmStartWithDotDialog(fileName);
        } else {
            createFolderImpl(fileName);
        }
    }

    private void createFolderImpl(String fileName) {
        File file = new File(mCurrentPath, fileName);
        // mkdirs also creates missing parents. A successful folder is appended at the end of the
        // shown list without re-sorting, and is left out if hidden.
        if(file.mkdirs()){
            if(!file.isHidden()){
                mAdapter.addFile(file);
            }
        }else{
            checkFailureReason(file);
        }
    }
    
    private void checkFailureReason(File file) {
        // Checked in order: an existing entry of that name, then zero free space on the OTG root,
        // then a generic failure message.
        if(file.exists()){
            ToastUtil.showMessage(OTGPathSelectActivtiy.this, R.string.fail_to_create_exists);
        }else if(MusicUtils.getFreeSize(mOTGRootPath) == 0){
            ToastUtil.showMessage(OTGPathSelectActivtiy.this, R.string.fail_to_create_no_space);
        }else{
            ToastUtil.showMessage(OTGPathSelectActivtiy.this, R.string.fail_to_create);
        }
    }

    private void showConfirmStartWithDotDialog(final String fileName) {
        CommonControlUtil.BeanMusicAlertDialog(this)
                .setMyMessage(R.string.begin_with_dot)
                .setMyPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Creation runs only on confirm; the negative button has no listener and
                        // just closes the dialog.
                        createFolderImpl(fileName);
                    }
                }).setMyNegativeButton(R.string.cancel, null)
                .mycreate().show();
    }

    private void cancelSelect() {
        finish();
    }

    private void saveSelect() {
        // The launching intent is returned with the storage root and the chosen folder, which is
        // the one listed or being listed.
        Intent intent = getIntent();
        intent.putExtra("storage_path", mOTGRootPath);
        intent.putExtra("folder_path", mCurrentPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final class FileListAdapter extends BaseAdapter {
        /**
         * Can become null through clearFileInfoSet; addFile and getCount guard against that, and
         * getItem and getView are only reached while getCount is positive.
         */
        private List<File> files = new ArrayList<File>();
        private Context context;

        public FileListAdapter(Context context) {
            this.context = context;
        }

        public void addFile(File file) {
            if (files == null) {
                files = new ArrayList<File>();
            }
            files.add(file);
            super.notifyDataSetChanged();
        }

        public void setFiles(List<File> files) {
            this.files = files;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files != null ? files.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return files.get(pos);
        }

        @Override
        public long getItemId(int id) {
            // Every row reports id 0, so callers must identify rows by position or by getItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: only a new view is inflated, and its holder is cached in the tag
            // so later binds skip the findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.path_selection_list_item, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
                holder.name = (TextView) convertView.findViewById(R.id.file_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File item = files.get(position);
            holder.name.setText(item.getName());

            // Directories are checked first, so a folder whose name looks like audio still gets
            // the folder icon.
            if (item.isDirectory()) {
                holder.icon.setImageDrawable(mDefaultFolderbmp);
            } else if (MediaFileUtil.isAudioFile(item.getPath())) {
                holder.icon.setImageDrawable(mDefaultAudiobmp);
            } else {
                holder.icon.setImageDrawable(mDefaultOtherbmp);
            }

            return convertView;
        }

        private final class ViewHolder {
            public ImageView icon;
            public TextView name;
        }
    }

    private void initDefaultFolderBmp() {
        // All three row icons share the album-artist dimensions and the same 0.7 ratio, and are
        // built once and reused for every row.
        int AlbumWidth = (int) getResources().getDimension(
                R.dimen.default_album_artist_width);
        int AlbumHeight = (int) getResources().getDimension(
                R.dimen.default_album_artist_height);
        double ratio = 0.7;
        mDefaultFolderbmp = ThemeColor.getGridDrawable(this, AlbumWidth, AlbumHeight,
                ratio, R.drawable.ark_common_default_folder_list);
        mDefaultAudiobmp = ThemeColor.getGridDrawable(this, AlbumWidth, AlbumHeight,
                ratio, R.drawable.ark_common_default_music_list);
        mDefaultOtherbmp = ThemeColor.getGridDrawable(this, AlbumWidth, AlbumHeight,
                ratio, R.drawable.ark_common_default_list);
    }

    private void setColorView() {
        mGridentView.setColorIndex(ThemeColor.iColorTheme);
        mGridentView.setEffectType(1);
        mGridentView.invalidate();
    }

    private void notifyUIUpdate(List<File> files) {
        // The list is emptied and then refilled, so the adapter notifies twice per update.
        clearFileInfoSet();
        mAdapter.setFiles(files);
    }

    private void pathUnexist() {
        ToastUtil.showMessage(OTGPathSelectActivtiy.this, getResources()
                .getString(R.string.insert_otg_and_retry));
        finish();
    }

    private void clearFileInfoSet() {
        mAdapter.setFiles(null);
    }

    private boolean startWithDot(String name) {
        // Example: ".music" returns true, while "." and "music" return false; ".." is also treated
        // as starting with a dot.
        return !".".equals(name) && name.startsWith(".");
    }

}
