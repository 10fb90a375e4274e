/*
 * Builds the "More" screen: a list of five rows whose labels come from a string array, with a
 * switch for Wi-Fi-only downloading, a music scan, a scan-settings page, an about page and a quit
 * action. The static MAP array turns each list row into an item constant, and the adapter, the
 * click handler and setDisplayContent all switch on that constant. A scan needs the bound scan
 * service: onCreate binds it, and either the row click or the service connection calls doScan,
 * depending on which happens last. Scan results come back through ScanHandler, which may open
 * SelectMusicFolderActivity, and its result is reported in onActivityResult as a toast.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseListActivity;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.IMusicScanService;
import cn.dradaria.music.scan.MusicScanFoundFolder;
import cn.dradaria.music.scan.MusicScanProgress;
import cn.dradaria.music.scan.MusicScanService;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaSwitch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends BaseListActivity {
    private static final String TAG = "MoreActivity";

    /**
     * Passed to startActivityForResult by ScanHandler and matched in onActivityResult to recognise
     * the folder-selection result.
     */
    protected static final int GET_SELECT_FOLDER_REQUEST_CODE = 256;

    private Context mContext;

    private MoreAdapter mAdapter;

    /**
     * Each constant is both an item id used in the switches and the index of that item's label in
     * the more_activity string array; ACCOUNT, VOICERECOGNIZE and SETTING are not placed in MAP,
     * so their rows never appear.
     */
    private static final int POSITION_ACCOUNT = 0;
    private static final int POSITION_SCAN = 1;
    private static final int POSITION_VOICERECOGNIZE = 3;
    private static final int POSITION_SETTING = 4;
    private static final int POSITION_ABOUT = 5;
    private static final int POSITION_QUIT = 6;
    private static final int POSITION_SCAN_SETTING = 7;
    
    /**
     * Only wifi Download
     */
    private static final String SETTING_ONLY_WIFI = "only_wifi_download_switch";
    /**
     * The only item drawn with the switch layout, and the only one getItemViewType reports as type
     * 1.
     */
    private static final int POSITION_SETTING_ONLYWIFI = 8;

    /**
     * Maps a list row to an item constant and is filled in onCreate; for example, row 0 is 8
     * (Wi-Fi switch), row 1 is 1 (scan), row 2 is 7 (scan settings), row 3 is 5 (about) and row 4
     * is 6 (quit).
     */
    private static int[] MAP;
    /**
     * Set to true as soon as binding is requested, not when the connection arrives, and cleared on
     * unbind or disconnect.
     */
    private boolean mScanServiceHasBind = false;
    private MusicScanService.ServiceToken mServiceToken;
    private IMusicScanService mMusicScanService;
    /**
     * mIsNeedScan records that the user asked for a scan, and mHasScanned records that doScan
     * actually started one; together they make sure a pending request runs once, either from the
     * click or from onServiceConnected.
     */
    private boolean mIsNeedScan = false;
    private boolean mHasScanned = false;

    private ListView mListView;

    private Handler mHandler;

    private NubiaColorView mGridentView;

    /**
     * Message 0 is sent from initView with zero delay, so it is handled on the next main-loop pass
     * after onCreate has set up the layout; it then sets up the gradient view from the current
     * ThemeColor.iColorTheme and redraws it.
     */
    private final Handler mThemeHandler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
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

    /**
     * Holds the service interface in mMusicScanService, which doScan needs before it can start
     * anything.
     */
    private ServiceConnection mScanServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mScanServiceHasBind = false;
            mMusicScanService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            mScanServiceHasBind = true;
            mMusicScanService = IMusicScanService.Stub
                    .asInterface(service);
            // Covers a scan row click that happened before the connection was made: doScan did
            // nothing then because the service was null, so the pending request runs here.
            if ((mIsNeedScan) && (!mHasScanned)) {
                doScan();
            }
        }
    };

    /**
     * Switches will refresh when the value changed.
     * We use the OnCheckedChangeListener to monitor and
     * implement the corresponding properties.
     */
    private CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            boolean dbValue;
            switch (id) {
            //Only WIFI Download Setting
            case R.id.setting_only_wifi_switch:
                // Stores the new state in the boolean preference that getView reads back, with a
                // default of true, when it builds the switch row.
                dbValue = isChecked;
                MusicUtils.setBooleanPref(getApplicationContext(),
                        SETTING_ONLY_WIFI,
                        dbValue);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Called from onCreate and again from a scan click if a disconnect cleared the flag; the token
     * is kept for unbindMusicScanService.
     */
    private void bindMusicScanService() {
        BeanLog.d(TAG, "bindMusicScanService() +++");
        this.mScanServiceHasBind = true;
        this.mServiceToken = MusicScanService.bindToService(this,
                this.mScanServiceConnection);
    }

    private void unbindMusicScanService() {
        BeanLog.d(TAG, "unbindMusicScanService() +++");
        this.mScanServiceHasBind = false;
        MusicScanService.unbindFromService(this.mServiceToken);
    }

    /**
     * Handles scan messages through a weak reference, so a pending message does not keep a
     * finished activity alive; once the activity has been collected, messages are dropped.
     */
    private static final class ScanHandler extends Handler {
        WeakReference<MoreActivity> activityRef;

        ScanHandler(MoreActivity activity) {
            activityRef = new WeakReference<MoreActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String tip = null;
            MoreActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
            // Message 4 closes the progress display and decides what to do with the scan result.
            case 4:
                MusicScanProgress.dismissScanProgress();
                // The folder picker opens only if music and folders were both found and the scan
                // was not skipped; a skipped scan shows nothing, and if either count is zero a
                // not-found toast is shown instead.
                if ((MusicScanFoundFolder.getFoundMusicHashmapSize() != 0)
                        && (MusicScanFoundFolder
                                .getFoundMusicFolderSize() != 0)) {
                    if (!MusicScanProgress.isSkipScan()) {
                        Intent intent = new Intent(activity,
                                SelectMusicFolderActivity.class);
                        activity.startActivityForResult(intent,
                                MoreActivity.GET_SELECT_FOLDER_REQUEST_CODE);
                    }
                } else {
                    BeanLog.d(TAG, "not Found Music");
                    tip = activity.getResources().getString(R.string.not_found_song);
                    ToastUtil.showMessage(activity.getApplicationContext(), tip);
                }
                break;

            default:
                break;
            }
        }

    }

    /**
     * Runs the statistics event for "scan", installs a single ScanHandler as the scan service's UI
     * handler, then shows progress and starts the scan. Any exception is only logged.
     */
    private synchronized void doScan() {
        doUmengEvent("scan", "scan", MoreActivity.class.getSimpleName());
        try {
            if (this.mHandler == null) {
                mHandler = new ScanHandler(this);
            }
            MusicScanService.setUiHandler(this.mHandler);

            // With no connected service, nothing happens and mHasScanned stays false, so
            // onServiceConnected will start the scan later.
            if (this.mMusicScanService != null) {
                this.mHasScanned = true;
                MusicScanProgress.initScanProgress(this.mContext,
                        this.mMusicScanService);
                MusicScanProgress.showScanProgress(this.mContext);
                // An empty list is passed as the scan path list before startScan.
                ArrayList<String> excludePath = new ArrayList();
                this.mMusicScanService.setScanPathList(excludePath);
                this.mMusicScanService.startScan();
            }
        } catch (Exception e) {
            BeanLog.d(e.getMessage());
        }

    }

    /**
     * Only handles RESULT_OK from the folder picker: the toast is already_add, then the count,
     * then add_song_count.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BeanLog.d(TAG, "onActivityResult,resultCode:" + resultCode);

        switch (requestCode) {
        case GET_SELECT_FOLDER_REQUEST_CODE:
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    int scanCount = data.getIntExtra("add_song_count",
                            0);
                    String string = getResources().getString(R.string.already_add);
                    String string2 = getResources().getString(R.string.add_song_count);
                    // For example, an extra of 12 gives the already_add text, then "12", then the
                    // add_song_count text; a missing extra counts as 0.
                    String alreadyAdd = string + String.valueOf(scanCount) + string2;
                    ToastUtil.showMessage(getApplicationContext(), alreadyAdd);
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // The superclass is still called for every request code, including the handled one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Initialization
    private void initView() {
        this.mContext = this;
        this.mListView = getListView();
        this.mAdapter = new MoreAdapter(this.mContext);
        this.mListView.setAdapter(this.mAdapter);

        getActionBar().setDisplayShowHomeEnabled(false);

        this.mGridentView = ((NubiaColorView) findViewById(R.id.graident_view));
        // Sent with zero delay so that the gradient setup runs after the view hierarchy from
        // setContentView exists.
        Message msg = this.mThemeHandler.obtainMessage();
        msg.what = 0;
        this.mThemeHandler.sendMessageDelayed(msg, 0l);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_layout);

        // MoreActivity Item POSITION
        MAP = new int[] { POSITION_SETTING_ONLYWIFI, POSITION_SCAN,
                POSITION_SCAN_SETTING, POSITION_ABOUT,
                POSITION_QUIT
        };

        initView(); // Initial View
        // Binding starts here so that the service is usually connected before the user taps scan.
        bindMusicScanService();

    }

    // When activity is destroyed, release the recourse.
    protected void onDestroy() {
        // Unbinds the scan service and clears the static progress and found-folder state that a
        // scan left behind.
        super.onDestroy();
        unbindMusicScanService();
        MusicScanProgress.clear();
        MusicScanFoundFolder.clear();

    }

    protected void onListItemClick(ListView listView, View view,
                                   int position, long id) {
        Intent intent = new Intent();
        // Switches on the item constant, not the row; a click on row 1 reads MAP[1] =
        // POSITION_SCAN.
        switch (MAP[position]) {
        case POSITION_ACCOUNT:
            break;

        case POSITION_SCAN:
            this.mIsNeedScan = true;
            this.mHasScanned = false;
            // Rebinds only if a disconnect or unbind cleared the flag; the direct doScan call
            // below then either scans at once or leaves the request pending for
            // onServiceConnected.
            if (!this.mScanServiceHasBind) {
                bindMusicScanService();
            }
            if ((this.mIsNeedScan) && (!this.mHasScanned)) {
                doScan();
            }
            break;

        case POSITION_SCAN_SETTING:
            BeanLog.d("MoreActivity scan setting");
            intent.putExtra("settingtype", 1);
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
            break;

        case POSITION_SETTING:
            break;

        case POSITION_QUIT:
            BeanLog.d("MoreActivity quit");
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "exit_app");
            // When MusicUtils.isRunMonkey() is true, only the statistics event is sent and the app
            // keeps running.
            if (!MusicUtils.isRunMonkey()) {
                StatisticsEvent.onKillProcess(mContext);
                MusicUtils.exitApp(mContext);
            }
            break;

        case POSITION_ABOUT:
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "about_app");
            intent.setClass(this, AboutAppActivity.class);
            startActivity(intent);
            break;

        default:

        }

        return;
    }

    /**
     * Builds each row from MAP, and uses two view types so that recycled views are handed back
     * only to rows of the same layout.
     */
    private final class MoreAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MoreAdapter(Context context) {
            this.inflater = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public final int getCount() {
            // Returns 0 until onCreate has filled MAP; after that it returns 5.
            int i = 0;
            if (MAP != null) {
                i = MAP.length;
            }
            return i;
        }

        @Override
        public final Object getItem(int position) {
            return Integer.valueOf(MAP[position]);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Two pools: type 1 for the Wi-Fi switch layout and type 0 for the plain item layout.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            // With the MAP from onCreate, only row 0 is type 1.
            return MAP[position] == POSITION_SETTING_ONLYWIFI ? 1 : 0;
        }

        // Get more_item View
        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            ItemViewHolder holder = null;
            SwitchViewHolder mWifiViewHolder = null;

            // A new view gets the layout that matches its item and a holder stored as its tag; a
            // recycled view gets its holder back from that tag. Either way, exactly one of the two
            // holders is set for a shown row.
            if (convertView == null) {
                switch (MAP[position]) {
                case POSITION_SETTING_ONLYWIFI:
                    BeanLog.d(TAG, "POSITION_DOWNLOAD_SETTING, convertView == null");
                    mWifiViewHolder = new SwitchViewHolder();
                    convertView = this.inflater
                            .inflate(R.layout.music_settings_only_wifi, null);
                    mWifiViewHolder.label = (TextView) convertView.findViewById(R.id.setting_only_wifi_textview);
                    mWifiViewHolder.wifiSwitch = (NubiaSwitch) convertView.findViewById(R.id.setting_only_wifi_switch);
                    // The switch is set to checked only when the stored preference is true, and
                    // true is also the default when nothing has been stored yet.
                    boolean dbValue =  MusicUtils.getBooleanPref(mContext,
                        SETTING_ONLY_WIFI,
                        true);
                    if(dbValue){
                        mWifiViewHolder.wifiSwitch.setChecked(true);
                    }
                    mWifiViewHolder.wifiSwitch
                        .setOnCheckedChangeListener(switchChangeListener);
                    convertView.setTag(mWifiViewHolder);
                    break;
                case POSITION_ACCOUNT:
                    break;
                default:
                    holder = new ItemViewHolder();
                    convertView = this.inflater.inflate(R.layout.more_item, null);
                    holder.name = ((TextView) convertView
                            .findViewById(R.id.moreitem_name));
                    holder.nextArrow = ((ImageView) convertView
                            .findViewById(R.id.moreitem_next));
                    convertView.setTag(holder);
                    break;
                }
            } else {
                switch (MAP[position]) {
                case POSITION_SETTING_ONLYWIFI:
                    Object tag = convertView.getTag();
                    // Recycled views always match this row's type; the check only guards against a
                    // bad tag, which is logged.
                    if (tag instanceof SwitchViewHolder) {
                        mWifiViewHolder = (SwitchViewHolder) tag;
                    } else {
                        BeanLog.e(TAG, "getView ONLYWIFI error position=" + position);
                    }
                    break;
                case POSITION_ACCOUNT:
                    break;
                default:
                    tag = convertView.getTag();
                    if (tag instanceof ItemViewHolder) {
                        holder = (ItemViewHolder) tag;
                    } else {
                        BeanLog.e(TAG, "getView default error position=" + position);
                    }
                    break;
                }
            }
            // Labels are set on every call, on both new and recycled views, because a recycled
            // view may have come from another row of the same type.
            setDisplayContent(position, holder, mWifiViewHolder);
            return convertView;
        }
    }

    private final class ItemViewHolder {
        TextView name;
        ImageView nextArrow;
    }

    /**
     * Download and other Settings
     * 
     */
    private final class SwitchViewHolder {
        TextView label;
        NubiaSwitch wifiSwitch;
    }

    /**
     * Reads the labels array on each call and indexes it by the item constant, not the row, so row
     * 3 (about) shows items[5]; the quit row also hides its arrow.
     */
    private void setDisplayContent(int position,
                                   ItemViewHolder holder, SwitchViewHolder switchViewHolder) {
        String[] items = this.mContext.getResources().getStringArray(
                R.array.more_activity);
        switch (MAP[position]) {
        case POSITION_SETTING_ONLYWIFI:
            // Null when a recycled view's tag was not a SwitchViewHolder; the label is then left
            // unset.
            if (switchViewHolder != null) {
                switchViewHolder.label.setText(items[POSITION_SETTING_ONLYWIFI]);
            }
            break;
        case POSITION_ACCOUNT:
            break;

        case POSITION_SCAN:
            holder.name.setText(items[POSITION_SCAN]);
            break;
        case POSITION_SCAN_SETTING:
            holder.name.setText(items[POSITION_SCAN_SETTING]);
            break;

        case POSITION_VOICERECOGNIZE:
            break;

        case POSITION_SETTING:
            holder.name.setText(items[POSITION_SETTING]);
            break;

        case POSITION_QUIT:
            holder.name.setText(items[POSITION_QUIT]);
            holder.nextArrow.setVisibility(View.GONE);
            break;

        case POSITION_ABOUT:
            holder.name.setText(items[POSITION_ABOUT]);
            break;

        default:
            break;
        }
        return;
    }

    /**
     * The event id and key are both the class's simple name, "MoreActivity".
     */
    private String getUmengEventId() {
        return MoreActivity.class.getSimpleName();
    }

    private String getUmengEventKey() {
        return MoreActivity.class.getSimpleName();
    }

    /**
     * Sends the event only when StatisticsEvent.UMENG_OPEN is set, as a one-entry map from key to
     * value.
     */
    private void doUmengEvent(String eventId, String eventKey, String eventValue) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> hashMap = new HashMap();
            hashMap.put(eventKey, eventValue);
            StatisticsEvent.onEvent(this, eventId, hashMap);
        }
    }

}
