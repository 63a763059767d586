/*
 * Base class for every Robolectric test here. Before each test it puts SoLoader in test mode,
 * gives every ShadowMediaPlayer source the same media info, empties FileProvider's static root
 * cache and starts an ApiServer on the port of the app's base_url string; after each test it stops
 * that server. Subclasses use the helpers to create users on the server, to pump the main looper
 * until asynchronous callbacks land, to take the last started Intent, and to check drawables,
 * share streams and the PREFS preferences.
 */
package com.example.samplestickerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.facebook.soloader.SoLoader;
import com.niz.stickers1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Starts the API stand-in on base_url's port for each test and gives the shared waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Runs before any activity is built, since Home initialises Fresco, which loads its native
        // code through SoLoader.
        SoLoader.setInTestMode();
        // Every data source gets one MediaInfo with a fixed duration and zero preparation delay,
        // so any URL or file can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // FileProvider keeps its roots for the process, but each test gets a new external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        // The server must listen on exactly the base_url port because the app builds its request
        // URLs from that string, as the about and picture tests show; replies come from the
        // stubs/server folder.
        server = ApiServer.start(Uri.parse(baseUrl).getPort(), Paths.get("stubs/server"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers a user on the API stand-in, named unless name is null; gives its uid. */
    protected String newUser(String name) {
        // The first call creates the user and returns its uid; the second runs only for a non-null
        // name, so newUser(null) gives a user with no username, which the accounts tests need.
        String uid = server.userPref(Map.of("action", "new_mt_u"));
        if (name != null) server.userPref(Map.of("action", "set_username", "uid", uid, "uname", name));
        return uid;
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds; each pass sleeps 20 ms so background work can finish, then
        // idles the main looper so the callbacks it posted run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The most recent activity started; the older ones are dropped. */
    public static Intent lastStarted(Activity activity) {
        // Takes one pending start, then clears the application-wide queue so leftovers cannot show
        // up in the next call; gives null when nothing was started, which several tests assert.
        Intent last = shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    /** The drawable resource an ImageView shows. */
    public static int iconOf(View view) {
        // Works only for an ImageView whose drawable was created from a resource, e.g.
        // R.drawable.ic_play; the shadow reports that resource id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Checks that a share intent hands its file on as a content uri that the receiver may read. */
    public static void assertReadableStream(Intent send, File file) throws IOException {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Checks in turn the content scheme, the read grant flag, and that reading the uri through
        // the ContentResolver yields exactly the file's length in bytes.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
    }

    public static void setPref(String key, String value) {
        // Uses commit so the value is stored before the next activity is built; this helper writes
        // Strings only, while HomeTest writes the VIEW counter as an int itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }
}
