/*
 * Shows one of two switch lists, chosen by the "settingtype" intent extra, and keeps each switch
 * in step with an int preference holding 0 or 1. onCreate sets the row count and the MAP table
 * from list position to row kind. initView then wires the ListView to SettingAdapter and posts a
 * message that paints the gradient header. getView builds a row for each kind and seeds its switch
 * from the stored preference. A row tap flips the preference and the switch through
 * ItemClickListener, while toggling a switch directly writes the preference through
 * switchChangeListener.
 */
package cn.dradaria.music;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BaseActivity;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.music.view.ThemeColor;

import com.dradaria.widget.NubiaSwitch;

public class SettingActivity extends BaseActivity{
	public static final String TAG = "setting";
	/**
	 * Intent extra key read in onCreate; a missing extra counts as SETTING_TIMER.
	 */
	public static final String SETTING_TYPE = "settingtype";
	private NubiaColorView mGridentView;
	/**
	 * Preference keys, each storing 1 for on and 0 for off; getView, the row click listener and
	 * the switch listener all read or write them.
	 */
	private static final String TIMER_FILTER = "time_filter";
	private static final String TYPE_FILTER = "type_filter";
	private static final String SIZE_FILTER = "size_filter";
	/**
	 * Row kinds held in MAP: 0 to 4 make up the general list and 5 to 7 the scan filter list.
	 */
	private static final int SETTING_TIMER = 0;
	private static final int SETTING_DOWNLAOD_PATH = 1;
	private static final int SETTING_AUTO_IMG = 2;
	private static final int SETTING_LISTEN_QUALITY = 3;
	private static final int SETTING_DOWNLAOD_QUALITY = 4;
	
	private static final int SETTING_AUDIO_DURATION_FILTER = 5;
	private static final int SETTING_AUDIO_SIZE_FILTER = 6;
	private static final int SETTING_AUDIO_TYPE_FILTER = 7;
	
	private SettingAdapter mListAdapter;
	private ListView mListView;
	/**
	 * Static, like MAP, so every instance of the activity reads the values the latest onCreate
	 * wrote; the adapter's row count and view type count both come from here.
	 */
	private static int SETTING_TOTAL_ITEM = 6;
	/**
	 * Maps a list position to a row kind; its length equals SETTING_TOTAL_ITEM once onCreate has
	 * run.
	 */
	private static int[] MAP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than 0 selects the filter list: for example, type 5 gives three rows
		// mapped to kinds 5, 6 and 7 and the scan_setting title.
		int type = getIntent().getIntExtra(SETTING_TYPE, SETTING_TIMER);
		// The content view must be set before initView looks up the list and the gradient view.
		setContentView(R.layout.music_settings);
		
		if(type == SETTING_TIMER){
			SETTING_TOTAL_ITEM = 5;
			MAP = new int[]{
					SETTING_TIMER, 
					SETTING_DOWNLAOD_PATH, 
					SETTING_AUTO_IMG, 
					SETTING_LISTEN_QUALITY, 
					SETTING_DOWNLAOD_QUALITY};
		}else{
			SETTING_TOTAL_ITEM = 3;
			MAP = new int[]{
					SETTING_AUDIO_DURATION_FILTER,
					SETTING_AUDIO_SIZE_FILTER,
					SETTING_AUDIO_TYPE_FILTER };
				
		}
		
		if(type == SETTING_TIMER){
			setTitle(R.string.action_settings);
		}else{
			setTitle(R.string.scan_setting);
		}
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initView(){
		
		mListView = (ListView)findViewById(R.id.msettings_up);
		mListAdapter = new SettingAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		
		mGridentView = (NubiaColorView)findViewById(R.id.graident_view);
		// A zero delay still goes through the queue, so the header is painted on a later main-loop
		// turn, after onCreate has returned, not inline.
		Message msg = mThemeHandler.obtainMessage();
		msg.what = 0;
		mThemeHandler.sendMessageDelayed(msg, 0L);
	}
	
	/**
	 * Sets the row title from the row kind at this position; holder is null for kinds getView does
	 * not build, and the null checks skip those.
	 */
	private void setDisplayContent(final int position, final ItemViewHolder holder){
        switch (MAP[position]) {
        case SETTING_AUDIO_DURATION_FILTER:
			if(holder != null)
			{
				holder.titleView.setText(R.string.setting_time_filter);
			}
			

        break;
       
        case SETTING_AUDIO_SIZE_FILTER:
        	if(holder != null){
        		holder.titleView.setText(R.string.setting_audiosize_filter);
        	}
        break;
        	
        case SETTING_AUDIO_TYPE_FILTER:
        	if(holder != null){
        		holder.titleView.setText(R.string.skip_bell_file);
        	}
        break;
        default:
        	
        break;
        }
	}
	
	/**
	 * Handles only message 0: it sets the gradient view's step to 255, applies the current theme
	 * color index with effect type 1 and redraws.
	 */
	private final Handler mThemeHandler = new Handler()
	{
	
	    public final void handleMessage(Message msg)
	    {
	    	switch (msg.what)
	        {
	            case 0:
	                mGridentView.mStep = 255;
	        		int index = ThemeColor.iColorTheme;
	        		mGridentView.setColorIndex(index);
	        		mGridentView.setEffectType(1);
	        		mGridentView.invalidate();
		            break;
	
		        default :
		            break;
	        }
	    }
	};
	
	/**
	 * Reads SETTING_TOTAL_ITEM and MAP from the outer class, so onCreate must set both before the
	 * ListView asks for rows.
	 */
	private final class SettingAdapter extends BaseAdapter {
        private Context context = null;
        private LayoutInflater inflater = null;
        
        public SettingAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        public final int getCount() {
            return SETTING_TOTAL_ITEM;
        }

        // every row has its own layout, so each position is its own view type
        public final int getItemViewType(int position) {
            return position;
        }

        /**
         * Must exceed the largest value getItemViewType returns; since types equal positions, the
         * type count equals the row count.
         */
        public final int getViewTypeCount() {
            return SETTING_TOTAL_ITEM;
        }

        /**
         * The position serves as both item and id, because a row carries no data beyond its kind.
         */
        public final Object getItem(int position) {
            return position;
        }

        public final long getItemId(int position) {
            return position;
        }
        
        public final View getView(final int position, View convertView, final ViewGroup parent) {
        	ItemViewHolder holder = null;
        	// For a new row, inflate the layout for its kind and wire its switch to the shared
        	// listener. The switch is checked only when the stored preference is 1; otherwise it
        	// keeps the layout's default state.
        	if(convertView == null){
	        	switch (MAP[position]) {
	        	case SETTING_AUDIO_DURATION_FILTER:
				    convertView = inflater.inflate( R.layout.music_settings_timer_filter, parent, false );
				    holder = new ItemViewHolder();
				    holder.titleView = (TextView) convertView.findViewById(R.id.setting_item2);
				    holder.switchView = (NubiaSwitch) convertView.findViewById(R.id.timer_filter_switch);
				    holder.switchView.setOnCheckedChangeListener(switchChangeListener);
				    if(MusicUtils.getIntPref(context, TIMER_FILTER, 0) == 1){
				    	holder.switchView.setChecked(true);
				    }
				    convertView.setTag(holder);
				break;
	           
	        	case SETTING_AUDIO_SIZE_FILTER:
	        		convertView = inflater.inflate( R.layout.music_settings_audiosize_filter, parent, false );
				    holder = new ItemViewHolder();
				    holder.titleView = (TextView) convertView.findViewById(R.id.setting_item);
				    holder.switchView = (NubiaSwitch) convertView.findViewById(R.id.aduiosize_filter_switch);
				    holder.switchView.setOnCheckedChangeListener(switchChangeListener);
				    if(MusicUtils.getIntPref(context, SIZE_FILTER, 0) == 1){
				    	holder.switchView.setChecked(true);
				    }
				    convertView.setTag(holder);
				break;
	        		
	        	case SETTING_AUDIO_TYPE_FILTER:
				    convertView = inflater.inflate( R.layout.music_settings_type_filter, parent, false );
				    holder = new ItemViewHolder();
				    holder.titleView = (TextView) convertView.findViewById(R.id.setting_item2);
				    holder.switchView = (NubiaSwitch) convertView.findViewById(R.id.type_filter_switch);
				    holder.switchView.setOnCheckedChangeListener(switchChangeListener);
				    if(MusicUtils.getIntPref(context, TYPE_FILTER, 0) == 1){
				    	holder.switchView.setChecked(true);
				    }
				    convertView.setTag(holder);
				break;
	        	default:
	        		
	        	break;
	        	}
				
        	}else{
        		// A recycled view always has this position's view type, so its tag holds the
        		// holder built for this same kind.
        		switch (MAP[position]) {
	        	case SETTING_AUDIO_DURATION_FILTER:
				    holder = (ItemViewHolder) convertView.getTag();
				    
				break;
	           
	        	case SETTING_AUDIO_SIZE_FILTER:
	        		holder = (ItemViewHolder) convertView.getTag();
				break;
				    
	        	case SETTING_AUDIO_TYPE_FILTER:
	        		holder = (ItemViewHolder) convertView.getTag();
				break;
				   
	        	default:
	        		
	        	break;
	        	}
        	}
            // Runs on both paths, so the title is set whether the view is new or recycled.
            setDisplayContent(position, holder);
            return convertView;
        }
    }
	
	/**
	 * Toggles a row based on its stored preference, not on the switch state: a stored 1 becomes 0
	 * and the switch is unchecked, and any other value becomes 1 and the switch is checked.
	 */
	private final class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public final  void onItemClick(final AdapterView<?> arg0, final View view, final int position, final long id) {
            BeanLog.v(TAG, "OnItemClickListener postion is:" + position);
            BeanLog.v(TAG, "OnItemClickListener Map postion is:" + MAP[position]);
			switch (MAP[position]) {
				case SETTING_AUDIO_DURATION_FILTER:
					// Looks the switch up across the whole activity by id; each filter layout uses
					// its own switch id, so this finds the tapped row's switch.
					NubiaSwitch timerSwitch = (NubiaSwitch)SettingActivity.this.findViewById(R.id.timer_filter_switch);
					if(MusicUtils.getIntPref(SettingActivity.this, TIMER_FILTER, 0) == 1){
						timerSwitch.setChecked(false);
						
						MusicUtils.setIntPref(SettingActivity.this, TIMER_FILTER, 0);
					}else{
						timerSwitch.setChecked(true);
					
						MusicUtils.setIntPref(SettingActivity.this, TIMER_FILTER, 1);
					}
				    break;
					
				case SETTING_AUDIO_SIZE_FILTER:
					NubiaSwitch sizeSwitch = (NubiaSwitch)SettingActivity.this.findViewById(R.id.aduiosize_filter_switch);
					if(MusicUtils.getIntPref(SettingActivity.this, SIZE_FILTER, 0) == 1){
						sizeSwitch.setChecked(false);
						
						MusicUtils.setIntPref(SettingActivity.this, SIZE_FILTER, 0);
					}else{
						sizeSwitch.setChecked(true);
					
						MusicUtils.setIntPref(SettingActivity.this, SIZE_FILTER, 1);
					}
				    break;
					
				case SETTING_AUDIO_TYPE_FILTER:
					NubiaSwitch typeSwitch = (NubiaSwitch)SettingActivity.this.findViewById(R.id.type_filter_switch);
					if(MusicUtils.getIntPref(SettingActivity.this, TYPE_FILTER, 0) == 1){
						typeSwitch.setChecked(false);
						
						MusicUtils.setIntPref(SettingActivity.this, TYPE_FILTER, 0);
					}else{
						typeSwitch.setChecked(true);
					
						MusicUtils.setIntPref(SettingActivity.this, TYPE_FILTER, 1);
					}
				    break;
					
				default:
					
				break;
			}
		}
	}
	
	/**
	 * Shared by all three switches; it tells them apart by view id and writes 1 or 0 under the
	 * matching key, ignoring any other id.
	 */
	private CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {  
	    @Override  
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
	    	
	    	String pref = null;
	    	
	    	switch(buttonView.getId())
	    	{
	        	case R.id.aduiosize_filter_switch:
	        		pref = SIZE_FILTER;
	        		break;
	        	case R.id.timer_filter_switch:
	        		pref = TIMER_FILTER;
	        		break;
	        	case R.id.type_filter_switch:
	        		pref = TYPE_FILTER;
	        		break;
	        	default:
	        		break;
	        	
	        }
	    	
	    	
	    	if(null != pref)
	    	{
	    		if(isChecked){
	            	MusicUtils.setIntPref(SettingActivity.this, pref, 1);
	            }else{
	            	MusicUtils.setIntPref(SettingActivity.this, pref, 0);
	            }
	    	}
	    }  
	};
	
	/**
	 * Caches a row's title and switch in the view tag, so recycled rows need no findViewById.
	 */
	final class ItemViewHolder {
        TextView titleView;
        NubiaSwitch switchView;
    }
	
}
