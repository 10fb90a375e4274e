/*
 * Runs a close timer for the app. A start intent whose action ends with CLOSE_TIMER_ACTION arms or
 * cancels one delayed message on a handler. When that message fires, the "nubiamusic_timer"
 * preference is reset to 0, and unless MusicUtils.isRunMonkey returns true, the service stops and
 * the app exits. onDestroy also clears any pending message and resets the preference.
 */
package cn.dradaria.music;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.util.BeanLog;

public class TimeCloseService extends Service implements Handler.Callback{

	private static final String TAG = "TimeCloseService";
	public static final String CLOSE_TIMER_ACTION =  "cn.dradaria.music.preset.musicservicecommand.closetimer";
	private Handler mHandler;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mHandler = new Handler(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		BeanLog.v(TAG, "onStartCommand");
		
		if(null != intent)
		{
			String action = intent.getAction();
			
			// Uses endsWith, so any action with this suffix matches.
			if(null != action && action.endsWith(CLOSE_TIMER_ACTION))
			{
				// Delay in milliseconds; a missing extra gives -1. A positive value such as 600000
				// replaces any earlier pending message and exits after ten minutes, while zero or
				// less only cancels the timer.
				long delayMilliSeconds = intent.getLongExtra("delay", -1);
				
                if (delayMilliSeconds > 0)
                {
                    BeanLog.d(TAG, "CLOSE_TIMER_ACTION");
                    mHandler.removeCallbacksAndMessages(null);
                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessageDelayed(msg, delayMilliSeconds);
                }
                else
                {
                	mHandler.removeCallbacksAndMessages(null);
                }
			}
			
		}
		// Not sticky, so the system does not restart the service after killing it, and any armed
		// timer is lost.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		// When the monkey check returns true, the app keeps running and only the timer flag is
		// cleared.
		if (!MusicUtils.isRunMonkey())
		{
			stopSelf();
			MusicUtils.setIntPref(getApplicationContext(), "nubiamusic_timer", 0);
			StatisticsEvent.onKillProcess(TimeCloseService.this);
			MusicUtils.exitApp(TimeCloseService.this);
		}
		else
		{
			MusicUtils.setIntPref(getApplicationContext(), "nubiamusic_timer", 0);
		}
		return true;
	}

	
	@Override
	public void onDestroy()
	{
		mHandler.removeCallbacksAndMessages(null);
		MusicUtils.setIntPref(getApplicationContext(), "nubiamusic_timer", 0);
		super.onDestroy();
	}
	
}
