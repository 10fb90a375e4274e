/*
 * Drives ShareActivity under Robolectric as a user would: each test opens it with type, id, title
 * and artist extras and reads the sheet's list out of the activity's private mDialog field. Some
 * tests then click a row and check what follows. Row 1 is the WeChat row in every click test.
 * installWeChat gives the shadow package manager a package that the WeChat SDK's signature and
 * version checks accept, and sentToWeChat polls started activities for the intent aimed at that
 * package. A MusicApiServer on loopback, started once for the class, answers the app's online
 * requests; its host reaches the app through the music.api.host property.
 */
package cn.dradaria.music.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.Host;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.server.MusicApiServer;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** The share sheet as a user meets it: its targets, a song sent to WeChat, WeChat missing. */
@RunWith(RobolectricTestRunner.class)
// a share left running by an earlier test in this class could reach the WeChat installed here
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareActivityTest {
    /**
     * Package name given to the installed client and matched against the component of each started
     * activity in sentToWeChat.
     */
    private static final String WECHAT = "com.tencent.mm";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("music.api.host", MusicApiServer.start().substring("http://".length()));
    }

    @After
    public void settle() throws Exception {
        Host.settle();
    }

    /**
     * setup takes the activity through create, start and resume before the dialog is checked. id
     * and artist may be null, as for a top-list share. The test fails here if the sheet is not
     * showing.
     */
    private ListView open(int type, String id, String title, String artist) {
        Intent intent = new Intent(mApp, ShareActivity.class).putExtra("type", type).putExtra("id", id)
                .putExtra("title", title).putExtra("artist", artist);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Dialog sheet = ReflectionHelpers.getField(activity, "mDialog");
        assertTrue(sheet.isShowing());
        return (ListView) sheet.findViewById(R.id.share_list);
    }

    private static String label(ListView list, int position) {
        // Asks the adapter for a fresh row (no convertView) rather than reading the ListView's
        // children, so the label can be read without depending on the list having been laid out.
        TextView name = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.share_item_name);
        return name.getText().toString();
    }

    /** A WeChat client that the SDK's signature check and version check accept. */
    private void installWeChat() throws Exception {
        // Reads the SDK's private WX_APP_SIGNATURE string by reflection so the fake package
        // carries an equal signature. The meta-data version is set to the SDK's timeline-supported
        // constant to pass its version check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WECHAT;
        wechat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = WECHAT;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION",
                Build.TIMELINE_SUPPORTED_SDK_INT);
        // Without this call the share takes the not-installed path, as
        // withoutWeChatTheAppSaysItIsNotInstalled shows.
        shadowOf(mApp.getPackageManager()).installPackage(wechat);
    }

    /** The request the SDK hands to WeChat, read back from the intent that starts WeChat. */
    private SendMessageToWX.Req sentToWeChat() throws InterruptedException {
        // Polls for up to 300 rounds of 50 ms, about 15 s. Each round first runs pending
        // main-looper tasks, and the sleep gives work on other threads time to finish.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            // Started activities form a queue. Ones aimed at other packages are taken off and
            // dropped.
            Intent started = shadowOf(mApp).getNextStartedActivity();
            if (started != null && WECHAT.equals(started.getComponent().getPackageName())) {
                // The Bundle constructor reads back the fields the SDK wrote into the intent's
                // extras.
                return new SendMessageToWX.Req(started.getExtras());
            }
            Thread.sleep(50);
        }
        fail("nothing was sent to WeChat");
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    @Test
    public void sheetOpensWithItsTargets() {
        ListView list = open(ShareActivity.TOPLIST_NET, null, "Top songs", null);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Weibo", label(list, 0));
        assertEquals("WeChat", label(list, 1));
        assertEquals("WeChat Moments", label(list, 2));
    }

    @Test
    public void anArtistTheOnlineServiceDoesNotKnowEndsTheShareWithAFailureToast() throws Exception {
        installWeChat();
        ListView list = open(ShareActivity.ARTIST_NET, "999", "Nobody", "Nobody");
        Activity activity = (Activity) list.getContext();

        // Position 1 is the WeChat row, as sheetOpensWithItsTargets asserts.
        list.performItemClick(null, 1, 1);
        Host.settle();

        assertEquals("Can't share: the song isn't available online.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingWeChatSendsTheSongAsAMusicMessage() throws Exception {
        installWeChat();
        ListView list = open(ShareActivity.MUSIC_NET, "1003", "Paper Moon", "Su Wan");

        // No settling between the click and the read; sentToWeChat does its own polling.
        list.performItemClick(null, 1, 1);

        SendMessageToWX.Req req = sentToWeChat();
        // Row 1 sends to a single chat, the SDK's WXSceneSession, not to Moments.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Paper Moon", req.message.title);
        WXMusicObject music = (WXMusicObject) req.message.mediaObject;
        assertEquals("http://m.selvanix.com/song/1003?f=partner", music.musicUrl);
        // Only the suffix is checked because the data URL carries the loopback server's host and
        // port, and the port is picked when the server starts.
        assertTrue(music.musicDataUrl.endsWith("/listen/1003.mp3"));
    }

    @Test
    public void withoutWeChatTheAppSaysItIsNotInstalled() {
        // No installWeChat here. Robolectric gives each test a fresh package manager, so WeChat is
        // absent.
        ListView list = open(ShareActivity.TOPLIST_NET, null, "Top songs", null);

        list.performItemClick(null, 1, 1);
        // Runs pending main-looper tasks before the latest toast is read.
        ShadowLooper.idleMainLooper();

        assertEquals("WeChat is not installed.", ShadowToast.getTextOfLatestToast());
    }
}
