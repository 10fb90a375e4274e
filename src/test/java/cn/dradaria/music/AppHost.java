/*
 * Runs the app once so a person can look at a screen; nothing is asserted. System properties point
 * the app at MusicApiServer and UpdateServer before Host creates the app's services, and MP3s
 * named on the command line are copied to storage and written into the media store. One activity
 * is then chosen, from the intent properties or the launcher, and built. A fixed loop hands queued
 * service starts to their services and drains the main looper, and only after that are the
 * screen's texts printed and the decor view drawn to a PNG. A missing activity ends the run with a
 * printed message, not a failure.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import cn.dradaria.music.picker.MediaProvider;
import cn.dradaria.music.server.MusicApiServer;
import cn.dradaria.music.server.UpdateServer;

import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as its host. It starts the manifest's launcher
 * activity, or the intent given by -Dintent.action, -Dintent.data and -Dintent.component, with
 * the real application class, idles the main looper, prints the activity's class and the visible
 * text of its screen and writes target/screen.png. It starts the replacement servers of stubs/server
 * and points the app at them, and puts the MP3s given by -Dmedia (files or folders, separated by
 * commas) on the emulated storage. Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        System.setProperty("music.api.host", MusicApiServer.start().substring("http://".length()));
        System.setProperty("music.upgrade.server", UpdateServer.start());
        // Gives Robolectric's package manager the icon named by the application info, for any
        // screen that loads the app's icon.
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(),
                context.getDrawable(context.getApplicationInfo().icon));
        // Built after both properties are set, because its constructor creates the app's services.
        Host host = new Host(context);
        // the platform's media store, which the picker reads; the device's scanner fills it
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String media = System.getProperty("media");
        if (media != null && !media.isEmpty()) {
            // Each comma-separated entry is trimmed; a folder adds every file directly in it, with
            // no filter by name, and a plain path adds just that file, so "a.mp3, songs" gives
            // a.mp3 plus everything in songs.
            for (String path : media.split(",")) {
                File file = new File(path.trim());
                for (File mp3 : file.isDirectory() ? file.listFiles() : new File[] { file }) {
                    File placed = Host.putMedia(mp3);
                    System.out.println("media: " + placed);
                    // Each file must parse as an MP3 there, or the exception ends the run.
                    scanIntoMediaStore(context, placed);
                }
            }
        }
        Intent intent = startIntent(context);
        ComponentName component = intent.getComponent();
        // An intent with only an action, category and package is resolved through the package
        // manager; if nothing answers, the run stops with a message rather than a failure.
        if (component == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("no activity answers " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        Class<? extends Activity> activityClass;
        try {
            // A class named in the manifest but absent from the classpath ends the run here
            // instead of throwing.
            activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("cannot start " + component.getClassName() + ": it is not built yet"
                    + " (see the README's list of files left out of the build)");
            return;
        }
        // setup() carries the activity through create, start and resume, so its first screen is
        // built before the loop below.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // the app's background work (scan, network) posts back to the main looper
        for (int i = 0; i < 30; i++) {
            // Start intents are handed over before each idle, so work a service posts during its
            // start command runs in the same round; 30 rounds of 100 ms give the app about three
            // seconds.
            host.deliverStarts();
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // Peeking leaves the started intent in place; it is only reported, never launched.
        Intent next = shadowOf(context).peekNextStartedActivity();
        if (next != null) {
            System.out.println("the app then starts: " + next);
        }
        System.out.println("started: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printText(root);
        screenshot(root, new File("target/screen.png"));
    }

    /**
     * Writes the columns a media scan would fill: path, MIME type, the music flag and the length
     * mp3agic computes; title, artist and album are added only when the file has an ID3v2 tag.
     */
    private static void scanIntoMediaStore(Context context, File mp3) throws Exception {
        Mp3File file = new Mp3File(mp3.getPath());
        ContentValues values = new ContentValues();
        values.put("_data", mp3.getPath());
        values.put("mime_type", "audio/mpeg");
        values.put("is_music", 1);
        values.put("duration", file.getLengthInMilliseconds());
        if (file.hasId3v2Tag()) {
            values.put("title", file.getId3v2Tag().getTitle());
            values.put("artist", file.getId3v2Tag().getArtist());
            values.put("album", file.getId3v2Tag().getAlbum());
        }
        // The insert reaches MediaProvider because start() registered it under the "media"
        // authority beforehand.
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /**
     * With all three properties empty, the manifest's launch intent is used, or a MAIN/LAUNCHER
     * intent limited to the app's package if none exists. Otherwise the action defaults to VIEW; a
     * component holding "/" is read in the flattened package/class form, and a bare name is taken
     * as a class in the app's package, so "cn.dradaria.music.AboutAppActivity" targets that class
     * directly.
     */
    private static Intent startIntent(Context context) {
        String action = System.getProperty("intent.action");
        String data = System.getProperty("intent.data");
        String component = System.getProperty("intent.component");
        if (isEmpty(action) && isEmpty(data) && isEmpty(component)) {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            return launcher != null ? launcher : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
        }
        Intent intent = new Intent(isEmpty(action) ? Intent.ACTION_VIEW : action);
        if (!isEmpty(data)) {
            intent.setData(Uri.parse(data));
        }
        if (!isEmpty(component)) {
            intent.setComponent(component.contains("/") ? ComponentName.unflattenFromString(component)
                    : new ComponentName(context.getPackageName(), component));
        } else {
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped along with all its
     * children, and empty texts are not printed.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // A decor view that was never laid out reports 0, so 1080 by 1920 pixels is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        // Measured and laid out at exactly that size before drawing, so the views have bounds to
        // draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
