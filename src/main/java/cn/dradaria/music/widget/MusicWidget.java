/*
 * Home-screen widget provider that shows the track title, album and artist with a play/pause icon,
 * and wires the previous, next and play/pause buttons to MediaPlaybackService. Track state lives
 * in static fields because the system makes a fresh provider object for each broadcast.
 * updateWidget merges the track extras of the last received intent into that state, builds the
 * RemoteViews and pushes them to every placed widget. sInstance marks that an update has run since
 * the state was last cleared. When it is null and a widget exists, the next broadcast clears the
 * state and redraws.
 */
package cn.dradaria.music.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.dradaria.music.MediaPlaybackService;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

public class MusicWidget extends AppWidgetProvider {

    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    private static final String TAG = "Widget";

    /**
     * Set by onUpdate and updateAgain and nulled by clear; getInstance hands it out so other code
     * can call setWidgetInfo on it.
     */
    private static MusicWidget sInstance = null;

    private static String mTitle;
    private static String mArtist;

    private static boolean mIsPlaying = false;

    private static String mAlbum;

    /**
     * Held per provider object, so each broadcast's instance builds its own RemoteViews on first
     * use.
     */
    private RemoteViews mRemoteViews;

    private Intent mUpdateWidgetIntent = null;

    public static synchronized MusicWidget getInstance() {
        return sInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        if (sInstance == null) {
            sInstance = new MusicWidget();
        }
        updateWidget(context, false);
        // After drawing from cached state, broadcasts the appwidgetupdate command under the music
        // service command action.
        final Intent intent = new Intent("cn.dradaria.music.musicservicecommand");
        intent.putExtra("command", CMDAPPWIDGETUPDATE);
        context.sendBroadcast(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget actions to onUpdate, onDeleted, onEnabled and
        // onDisabled before the checks below run.
        super.onReceive(context, intent);
        if (intent == null || (intent.getAction() == null)) {
            return;
        }

        final String action = intent.getAction();

        // Kept so updateWidget can read the track extras of this broadcast.
        mUpdateWidgetIntent = intent;

        if (sInstance == null) {
            // The redraw happens only if at least one widget is placed.
            if (hasInstances(context)) {
                updateAgain(context);
            }
        } else if ("cn.dradaria.music.preset.metachanged".equals(action)) {
            updateWidget(context, false);
        } else if ("cn.dradaria.music.preset.playstatechanged".equals(action)) {
            updateWidget(context, false);
        } else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED
                .equals(action)) {
            updateWidget(context, false);
        }
    }

    private void updateAgain(Context context) {
        // Clearing first drops stale static state, so only extras carried by the current intent
        // fill the view.
        clear();
        if (sInstance == null) {
            sInstance = new MusicWidget();
        }
        updateWidget(context, false);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        clear();
    }

    private void clear() {
        sInstance = null;
        mTitle = null;
        mAlbum = null;
        mArtist = null;
        mIsPlaying = false;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    private void pushUpdate(Context context, int[] appWidgetIds,
            RemoteViews views) {
        // Update specific list of appWidgetIds if given, otherwise default to
        // all
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // updateWidget always passes null, so every widget of this provider class gets the same
        // views.
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(
                    new ComponentName(context, this.getClass()), views);
        }
    }

    private void updateWidget(Context context, boolean setAlbum) {

        // Each field changes only when its extra is present. A broadcast without a track extra,
        // for example, leaves the cached title as it was.
        if (mUpdateWidgetIntent != null && mUpdateWidgetIntent.hasExtra("track")) {
            mTitle = mUpdateWidgetIntent.getStringExtra("track");
        }

        if (mUpdateWidgetIntent != null && mUpdateWidgetIntent.hasExtra("artist")) {
            mArtist = mUpdateWidgetIntent.getStringExtra("artist");
        }

        if (mUpdateWidgetIntent != null && mUpdateWidgetIntent.hasExtra("album")) {
            mAlbum = mUpdateWidgetIntent.getStringExtra("album");
        }

        if (mUpdateWidgetIntent != null && mUpdateWidgetIntent.hasExtra("playing")) {
            mIsPlaying = mUpdateWidgetIntent.getBooleanExtra("playing", false);
        }

        if (mRemoteViews == null) {
            mRemoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.music_widget_layout);
        }
        // With no title, the saved queue in the Music preferences picks the text: an empty queue
        // shows wigdet_no_music, otherwise wigdet_hint; the album-artist line is hidden either
        // way.
        if (TextUtils.isEmpty(mTitle)) {
            // got nothing, show the default text
            Resources r = context.getResources();
            SharedPreferences pref = context.getSharedPreferences(
                    "Music", Context.MODE_PRIVATE);
            String queue = pref.getString("queue", "");
            int resId = R.string.wigdet_hint;
            if (TextUtils.isEmpty(queue)) {
                resId = R.string.wigdet_no_music;
            }
            mRemoteViews.setTextViewText(R.id.title, r.getText(resId));
            mRemoteViews.setViewVisibility(R.id.album_artist, View.GONE);
        } else {
            mRemoteViews.setViewVisibility(R.id.album_artist, View.VISIBLE);
            mRemoteViews.setTextViewText(R.id.title, mTitle);
            // Album and artist are joined with a hyphen, so album A and artist B show as A-B.
            mRemoteViews.setTextViewText(R.id.album_artist, mAlbum + "-" + mArtist);
        }
        // update the play/pause button
        if (mIsPlaying) {
            mRemoteViews.setImageViewResource(R.id.play_pause_btn,
                    R.drawable.ark_widget_pause_normal);
        } else {
            mRemoteViews.setImageViewResource(R.id.play_pause_btn,
                    R.drawable.ark_widget_play_normal);
        }

        linkButtons(context, mRemoteViews);
        pushUpdate(context, null, mRemoteViews);
    }

    private void linkButtons(Context context, RemoteViews views) {
        BeanLog.d(TAG, "linkButtons ");

        Intent intent;
        PendingIntent pendingIntent;

        final ComponentName serviceName = new ComponentName(context,
                MediaPlaybackService.class);

        // Previous track
        intent = new Intent("cn.dradaria.music.preset.musicservicecommand.previous");
        intent.setComponent(serviceName);
        intent.putExtra("action_widget", true);
        // All three pending intents use request code 0; they stay distinct because their actions
        // differ, and intents with different actions do not match one another.
        pendingIntent = PendingIntent.getService(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.previous_btn, pendingIntent);

        // Next track
        intent = new Intent("cn.dradaria.music.preset.musicservicecommand.next");
        intent.setComponent(serviceName);
        intent.putExtra("action_widget", true);
        pendingIntent = PendingIntent.getService(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.next_btn, pendingIntent);

        // Play and pause
        intent = new Intent("cn.dradaria.music.preset.musicservicecommand.togglepause");
        intent.setComponent(serviceName);
        intent.putExtra("action_widget", true);
        pendingIntent = PendingIntent.getService(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.play_pause_btn, pendingIntent);
    }

    public void setWidgetAlbum(Context context, Bitmap b) {
    }

    /**
     * Writes the shared static state without redrawing. A later updateWidget shows these values
     * unless its intent carries its own extras.
     */
    public void setWidgetInfo(String title, String artist, boolean isPlaying) {
        mTitle = title;
        mArtist = artist;
        mIsPlaying = isPlaying;
    }

    private boolean hasInstances(Context context) {
        AppWidgetManager gm = AppWidgetManager
                .getInstance(context);
        ComponentName cn = new ComponentName(context, this.getClass());
        int[] widgets = gm.getAppWidgetIds(cn);
        // True when at least one widget of this provider is placed.
        return widgets.length > 0;
    }
}
