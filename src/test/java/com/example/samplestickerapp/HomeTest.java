/*
 * Drives Home through Robolectric against AppTest's ApiServer. It covers registering a new user
 * and the failure path, the update note and forced-update overlay fed from server.update, and the
 * share prompt keyed to the VIEW open counter in PREFS. It also covers the grid's square cells and
 * the three navigation buttons. Each test builds a fresh Home with startHome, and where the header
 * works asynchronously it waits on the main looper with waitFor before asserting.
 */
package com.example.samplestickerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.samplestickerapp.niz.main.ChayakkadaActivity;
import com.example.samplestickerapp.niz.main.SettingsActivity;
import com.example.samplestickerapp.niz.main.TrollActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.niz.stickers1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /**
     * setup runs create, start, resume and visible, so the header's requests are already under way
     * when this returns.
     */
    static Home startHome() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * Must run before startHome, because the share prompt is asserted right after setup with no
     * wait.
     */
    static void setOpens(int opens) {
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                .edit().putInt("VIEW", opens).commit();
    }

    @Test
    public void firstOpenRegistersTheUser() throws Exception {
        Home home = startHome();
        // On the fresh server of each test the first registered user gets uid 1, so this waits
        // until the header has stored it.
        waitFor(() -> home.headerHelper.getUid().equals("1"));
        assertEquals(home.getString(R.string.welcome_malayalam), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRegistrationShowsTheErrorViewWhoseTapRelaunches() throws Exception {
        // Stopping the server before Home starts makes the registration request fail.
        server.stop();
        Home home = startHome();
        View error = home.findViewById(R.id.error_loading);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        error.performClick();
        // Tapping the error view starts a new Home and finishes this one.
        assertEquals(Home.class.getName(), lastStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aNewerImportantVersionShowsTheNoteTheLinkAndTheOverlay() throws Exception {
        // As the test names show, the first field is the version and the third marks it important;
        // 3 is newer than this build, while the next test uses 2, which equals it.
        server.update = new String[]{"3", "https://example.org/app", "1", "Big update"};
        Home home = startHome();
        TextView note = home.findViewById(R.id.tv_note);
        waitFor(() -> note.getText().toString().equals("Big update"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_update).getVisibility());
        View overlay = home.findViewById(R.id.must_update_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the overlay opens the second field's link in an ACTION_VIEW intent.
        overlay.performClick();
        Intent open = lastStarted(home);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/app", open.getDataString());
    }

    @Test
    public void thisBuildsVersionShowsTheNoteOnly() throws Exception {
        // A version equal to this build only fills the note; the update text and overlay stay
        // GONE.
        server.update = new String[]{"2", "https://example.org/app", "1", "Up to date"};
        Home home = startHome();
        TextView note = home.findViewById(R.id.tv_note);
        waitFor(() -> note.getText().toString().equals("Up to date"));
        assertEquals(View.GONE, home.findViewById(R.id.tv_update).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.must_update_container).getVisibility());
    }

    @Test
    public void theThirdOpenAsksToShareAndOkSharesTheApp() {
        // A stored count of 2 makes this start the third open, which shows the share alert at
        // once.
        setOpens(2);
        Home home = startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.alert_box).getVisibility());
        assertEquals(home.getString(R.string.share_req), ((TextView) home.findViewById(R.id.tv_alert)).getText().toString());
        home.findViewById(R.id.button_alert_ok).performClick();
        Intent share = lastStarted(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.niz.stickers1"));
        assertEquals(View.GONE, home.findViewById(R.id.alert_box).getVisibility());
    }

    @Test
    public void theFourthOpenIsOnlyCounted() {
        // After three stored opens the fourth shows no alert but still raises the counter to 4.
        setOpens(3);
        Home home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.alert_box).getVisibility());
        assertEquals(4, home.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("VIEW", 0));
    }

    @Test
    public void homeShowsTheBundledPackInASquareGrid() {
        Home home = startHome();
        RecyclerView grid = home.findViewById(R.id.sticker_grid);
        // The grid has no real window, so it is measured and laid out by hand at 480 by 800 px
        // before any child exists.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(4, grid.getChildCount());
        View cell = grid.getChildAt(3);
        assertTrue(cell instanceof SimpleDraweeView);
        // The expected width comes from the display width, not from the 480 px measure, and the
        // equal height proves the cells are square.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels / Home.GRID_COLUMNS, cell.getLayoutParams().width);
        assertEquals(cell.getLayoutParams().width, cell.getLayoutParams().height);
    }

    @Test
    public void homeOpensTheTrollListChayakkadaAndSettings() {
        Home home = startHome();
        // lastStarted clears the queue each time, so every assertion sees only the start caused by
        // the click just before it.
        home.findViewById(R.id.but_troll).performClick();
        Intent troll = lastStarted(home);
        assertEquals(TrollActivity.class.getName(), troll.getComponent().getClassName());
        assertEquals("1", troll.getStringExtra("offset"));
        assertEquals("new", troll.getStringExtra("prio"));
        assertEquals("all", troll.getStringExtra("cat"));
        home.findViewById(R.id.but_chayakkada).performClick();
        assertEquals(ChayakkadaActivity.class.getName(), lastStarted(home).getComponent().getClassName());
        home.findViewById(R.id.but_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), lastStarted(home).getComponent().getClassName());
    }
}
