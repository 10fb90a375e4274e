package cn.dradaria.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.server.MusicApiServer;
import cn.dradaria.music.server.UpdateServer;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out, for AppHost and the tests: mounted storage with
 * 1 GB free, a MediaPlayer that knows each MP3's real length, and a system that creates the app's services,
 * hands their binders to bindService and delivers startService intents, making a service that
 * stopped itself anew.
 */
public final class Host {
    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private int mStartId;

    public Host(Application app) throws Exception {
        mApp = app;
        // a device calls onServiceDisconnected when the service dies, not when a client unbinds
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            try {
                create(Class.forName(info.name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
    }

    /** Creates the service and hands its binder to binds of that service. */
    private ServiceController<? extends Service> create(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
        ComponentName component = new ComponentName(mApp, cls);
        IBinder binder = controller.get().onBind(new Intent().setComponent(component));
        if (binder != null) {
            // per intent: the component-only form is one default for every bind
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(component), component, binder);
        }
        mServices.put(cls.getName(), controller);
        return controller;
    }

    /**
     * What each screen test starts from: an empty library (the database closed, so the next use
     * opens it anew), no playback service left bound by an earlier test, the online SDK on the
     * replacement API (the SDK keeps the first host it sees, so this comes before any service) and
     * the update check on the replacement update server.
     */
    public static void freshStart(Application app) throws Exception {
        DataSQLiteHelper.getInstance(app).close();
        MusicUtils.sService = null;
        System.setProperty("music.api.host", MusicApiServer.start().substring("http://".length()));
        System.setProperty("music.upgrade.server", UpdateServer.start());
    }

    /** Delivers the start intents sent since the last call to the services they name. */
    public void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = intent.getComponent() == null ? null
                    : mServices.get(intent.getComponent().getClassName());
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                // a service that stopped itself is made anew by the next start, as on a device
                controller.destroy();
                controller = create(controller.get().getClass());
            }
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(mServices.get(cls.getName()).get());
    }

    /**
     * Stands a recording playback service in for the real one: each call on it is noted as
     * "name[args]" in the returned list, which the app's worker threads may write while a test
     * reads it.
     */
    public static List<String> recordPlaybackCalls(Application app) {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        IInterface service = (IInterface) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { IMediaPlaybackService.class }, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.deepToString(args));
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                            : type == boolean.class ? (Object) false : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "cn.dradaria.music.IMediaPlaybackService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "cn.dradaria.music.MediaPlaybackService"), binder);
        return calls;
    }

    /** A local song in the library: a silent MP3 in storage's Music folder and its row; returns its id. */
    public static long addSong(Context context, String title, String artist, String album) throws Exception {
        File mp3 = makeMp3(new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3"),
                30, title, artist, album);
        return addSongRow(context, 0, mp3.getPath(), title, artist, album);
    }

    /**
     * A song's row alone, with no file: type 0 a local song at that path, type 1 an online song whose
     * data and song_id are its online id. Returns its id.
     */
    public static long addSongRow(Context context, int type, String data, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data", data);
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        if (type == 1) {
            values.put("song_id", data);
        }
        Uri row = context.getContentResolver().insert(Uri.parse("content://nubia.music.preset/musicInfos"), values);
        return Long.parseLong(row.getLastPathSegment());
    }

    /**
     * Lets time pass, on the main looper's clock as for the app's other threads, until the
     * condition holds; fails after a minute, which leaves a busy machine room.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Ends the background work that a test started inside that test: runs what the app's threads
     * hand to the main looper until, three looks in a row, no thread but the main one runs the
     * app's code or a Volley request. A test calls it last, so no answer of its lookups reaches
     * the next one.
     */
    public static void settle() throws InterruptedException {
        int[] quietLooks = { 0 };
        waitFor(() -> (quietLooks[0] = quiet() ? quietLooks[0] + 1 : 0) >= 3);
    }

    private static boolean quiet() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Looper.getMainLooper().getThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.contains("dradaria.") && !name.startsWith("cn.dradaria.music.server.")
                        || name.startsWith("com.android.volley.toolbox.")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies an MP3 onto the emulated storage, into Music/. */
    public static File putMedia(File mp3) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File copy = new File(dir, mp3.getName());
        Files.copy(mp3.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /** Writes a silent MP3 of about the given length (MPEG-1 Layer III, 128 kbit/s) with its tags. */
    public static File makeMp3(File file, double seconds, String title, String artist, String album) throws Exception {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        File raw = File.createTempFile("raw", ".mp3");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(raw)) {
            for (int i = 0; i < Math.ceil(seconds * 44100 / 1152); i++) {
                out.write(frame);
            }
        }
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        mp3.setId3v2Tag(tag);
        file.getParentFile().mkdirs();
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            File file = new File(path);
            if (path.startsWith("http")) {
                file = File.createTempFile("stream", ".mp3");
                try (InputStream in = new URL(path).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(file.getPath()).getLengthInMilliseconds(), 0);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a playable MP3: " + e);
        }
    }
}
