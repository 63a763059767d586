/*
 * Tests TrollActivity opened from Home's troll button with offset 1, prio new and cat all.
 * openList waits until the list adapter holds four audios and the category spinner has its
 * adapter, then drains pending starts; AudioViewTest builds on it too. row inflates a fresh row on
 * each call, and text reads a TextView in it. The tests cover the list contents, relaunching on
 * priority or category changes, one-row-at-a-time playback, likes, unlocking through the reward
 * alert and opening an audio's view.
 */
package com.example.samplestickerapp.niz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.example.samplestickerapp.AppTest;
import com.example.samplestickerapp.Home;
import com.niz.stickers1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class TrollTest extends AppTest {

    /** Opens the troll list as Home does and waits for its audios and categories. */
    static TrollActivity openList() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.but_troll).performClick();
        TrollActivity troll = Robolectric.buildActivity(TrollActivity.class, lastStarted(home)).setup().get();
        // The audios and the categories both arrive asynchronously, so the wait needs both.
        waitFor(() -> troll.adapter.getCount() == 4 && troll.categorySpinner.getAdapter() != null);
        // Discards any start made while loading, so later lastStarted calls see only what the test
        // triggers.
        lastStarted(troll);
        return troll;
    }

    /**
     * A null convertView inflates a new row on every call, so two calls for one position give
     * different views.
     */
    static View row(TrollActivity troll, int position) {
        return troll.adapter.getView(position, null, troll.listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheAudiosAndTopRelaunchesInThatOrder() throws Exception {
        TrollActivity troll = openList();
        // The spinner lists three categories, with all selected as in the start intent.
        assertEquals(3, troll.categorySpinner.getAdapter().getCount());
        assertEquals("all", troll.categorySpinner.getSelectedItem());
        View newest = row(troll, 0);
        assertEquals("Awkward silence", text(newest, R.id.tv_filename));
        assertEquals("18 likes", text(newest, R.id.tv_likes));
        // The button for the current priority, new, is disabled.
        assertFalse(troll.newButton.isEnabled());
        // Top relaunches with prio top and the same category, and finishes this list.
        troll.topButton.performClick();
        Intent top = lastStarted(troll);
        assertEquals("top", top.getStringExtra("prio"));
        assertEquals("all", top.getStringExtra("cat"));
        assertTrue(troll.isFinishing());
    }

    @Test
    public void anotherCategoryRelaunchesWithItAndTheSameOneDoesNot() throws Exception {
        TrollActivity troll = openList();
        // Selecting index 0, the current all, starts nothing, while index 1, mass, relaunches with
        // prio new and offset 1.
        troll.categorySpinner.getOnItemSelectedListener().onItemSelected(troll.categorySpinner, null, 0, 0);
        assertNull(lastStarted(troll));
        troll.categorySpinner.getOnItemSelectedListener().onItemSelected(troll.categorySpinner, null, 1, 1);
        Intent mass = lastStarted(troll);
        assertEquals("mass", mass.getStringExtra("cat"));
        assertEquals("new", mass.getStringExtra("prio"));
        assertEquals("1", mass.getStringExtra("offset"));
    }

    @Test
    public void oneRowPlaysAtATimeAndASecondTapStops() throws Exception {
        TrollActivity troll = openList();
        View first = row(troll, 0), second = row(troll, 1);
        first.findViewById(R.id.iv_toggle_play).performClick();
        // Playback prepares asynchronously: the state is PREPARING right after the tap, and play
        // starts once the looper runs the preparation.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(troll.player).getState());
        waitFor(() -> troll.player.isPlaying());
        // playingView tracks the row that plays, and that row's icon switches to pause.
        assertSame(first, troll.playingView);
        assertEquals(R.drawable.ic_pause, iconOf(first.findViewById(R.id.iv_toggle_play)));
        // A tap on another row moves playback there, resets the first row's icon and points the
        // player at the second audio's URL.
        second.findViewById(R.id.iv_toggle_play).performClick();
        assertSame(second, troll.playingView);
        waitFor(() -> troll.player.isPlaying());
        assertEquals(R.drawable.ic_play, iconOf(first.findViewById(R.id.iv_toggle_play)));
        assertEquals(DataSource.toDataSource(troll.audios.get(1).getUrl()), shadowOf(troll.player).getDataSource());
        // A second tap on the playing row stops it and clears playingView.
        second.findViewById(R.id.iv_toggle_play).performClick();
        assertFalse(troll.player.isPlaying());
        assertNull(troll.playingView);
        assertEquals(R.drawable.ic_play, iconOf(second.findViewById(R.id.iv_toggle_play)));
    }

    @Test
    public void aLikeUpdatesTheCountAndIsRemembered() throws Exception {
        TrollActivity troll = openList();
        View row = row(troll, 0);
        // Waits for the row's comment count to load before liking.
        waitFor(() -> text(row, R.id.tv_comments).equals("0 comments"));
        row.findViewById(R.id.iv_like).performClick();
        // The like raises 18 to 19, hides the button and is remembered by id, so a freshly built
        // row 0 hides it while row 1 still shows it.
        waitFor(() -> text(row, R.id.tv_likes).equals("19 likes"));
        assertEquals(View.GONE, row.findViewById(R.id.iv_like).getVisibility());
        assertTrue(troll.isLiked("4"));
        assertEquals(View.GONE, row(troll, 0).findViewById(R.id.iv_like).getVisibility());
        assertEquals(View.VISIBLE, row(troll, 1).findViewById(R.id.iv_like).getVisibility());
    }

    @Test
    public void aLockedAudioIsUnlockedByTheRewardThenShared() throws Exception {
        TrollActivity troll = openList();
        View row = row(troll, 0);
        View lock = row.findViewById(R.id.iv_lock);
        // The first audio is locked, and its whatsapp button shows the header's unlock alert
        // instead of sharing.
        assertEquals(View.VISIBLE, lock.getVisibility());
        row.findViewById(R.id.iv_whatsapp).performClick();
        assertTrue(troll.headerHelper.alertShowing);
        assertEquals(troll.getString(R.string.unlock_alert), ((TextView) troll.findViewById(R.id.tv_alert)).getText().toString());
        // OK on the alert unlocks the row, saves the file as Uvvo/Audio/4.mp3 on external storage
        // and toasts.
        troll.findViewById(R.id.button_alert_ok).performClick();
        waitFor(() -> lock.getVisibility() == View.GONE);
        assertEquals("Saved audio file", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Uvvo/Audio/4.mp3").length() > 0);
        // Once unlocked, share opens a chooser around an ACTION_SEND whose stream is the saved
        // file as a readable content uri.
        row.findViewById(R.id.iv_share).performClick();
        Intent chooser = lastStarted(troll);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertReadableStream(share, troll.getAudioFile("4"));
    }

    @Test
    public void tappingARowOpensItsAudioView() throws Exception {
        TrollActivity troll = openList();
        // The row tap starts AudioViewActivity with the AudioItem as a Parcelable audio extra with
        // id 4.
        troll.listView.performItemClick(row(troll, 0), 0, 0);
        Intent open = lastStarted(troll);
        assertEquals(AudioViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4", ((TrollActivity.AudioItem) open.getParcelableExtra("audio")).getId());
    }
}
