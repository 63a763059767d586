/*
 * Tests AudioViewActivity, reached as a user reaches it. TrollTest.openList opens the troll list
 * from Home, a row tap yields the start intent, and that intent builds the screen for the audio
 * with id 4. Comments and users are put straight onto the ApiServer before the screen opens, and
 * the UID and UNAME preferences decide whether the comment box or the profile link shows. The
 * tests cover download then playback, likes, sharing only after download, comment order and
 * colour, posting limits and reporting.
 */
package com.example.samplestickerapp.niz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.samplestickerapp.AppTest;
import com.niz.stickers1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class AudioViewTest extends AppTest {

    /** Opens the audio view of the list's first audio (id 4) as a row tap does. */
    static AudioViewActivity openAudio() throws Exception {
        TrollActivity troll = TrollTest.openList();
        // A null view is passed; only position 0, the newest audio, is given to the click.
        troll.listView.performItemClick(null, 0, 0);
        // Building from the captured intent gives the screen the extras the list put on it.
        return Robolectric.buildActivity(AudioViewActivity.class, lastStarted(troll)).setup().get();
    }

    String comment(String username, String text) {
        // Each commenter is a separate server user, so the name shown comes from the server, not
        // from this app's preferences.
        String uid = newUser(username);
        server.action(Map.of("action", "comment_audio", "uid", uid, "id", "4", "comment", text));
        return uid;
    }

    static void download(AudioViewActivity audio) throws Exception {
        // The first tap on playToggle downloads instead of playing, so this waits for audioLoaded
        // before any further tap.
        audio.playToggle.performClick();
        waitFor(() -> audio.audioLoaded);
    }

    @Test
    public void theAudioIsDownloadedThenPlayedAndPaused() throws Exception {
        AudioViewActivity audio = openAudio();
        assertEquals("Awkward silence", audio.titleText.getText().toString());
        // The screen starts from the list's data for id 4: 18 likes and no comments.
        assertEquals("18 likes - 0 comments", audio.likesText.getText().toString());
        assertEquals(R.drawable.ic_download, iconOf(audio.playToggle));
        download(audio);
        assertTrue(audio.getAudioFile("4").length() > 0);
        assertEquals(R.drawable.ic_play, iconOf(audio.playToggle));
        // Taps alternate play and pause; after the third tap starts playback again, destroying the
        // activity must leave the player in state END.
        audio.playToggle.performClick();
        assertTrue(audio.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, iconOf(audio.playToggle));
        audio.playToggle.performClick();
        assertFalse(audio.mediaPlayer.isPlaying());
        audio.playToggle.performClick();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(audio);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio.mediaPlayer).getState());
    }

    @Test
    public void aLikeUpdatesTheCountAndHidesTheButton() throws Exception {
        AudioViewActivity audio = openAudio();
        audio.likeButton.performClick();
        // Waits for the count to move from 18 to 19 after the like reaches the server.
        waitFor(() -> audio.likesText.getText().toString().equals("19 likes - 0 comments"));
        assertEquals(View.GONE, audio.likeButton.getVisibility());
        assertTrue(audio.isLiked("4"));
    }

    @Test
    public void sharingWaitsForTheDownloadThenOpensTheChooser() throws Exception {
        AudioViewActivity audio = openAudio();
        audio.shareButton.performClick();
        // Before the download, share only toasts and starts nothing, so lastStarted gives null.
        assertEquals("First you have to download the file", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(audio));
        download(audio);
        audio.whatsappButton.performClick();
        // Both buttons start a chooser whose real intent sits in EXTRA_INTENT; the whatsappButton
        // one is bound to one package, while the plain share has none.
        Intent whatsapp = lastStarted(audio).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        audio.shareButton.performClick();
        Intent share = lastStarted(audio).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNull(share.getPackage());
        // The stream must be a readable content uri of the downloaded file for id 4.
        assertReadableStream(share, audio.getAudioFile("4"));
    }

    @Test
    public void commentsAreListedNewestFirstWithAdminInRedAndPictures() throws Exception {
        // The comments are posted as admin's, troller's, then admin's again after the picture
        // upload, so the newest is admin's and has a picture.
        String admin = comment("admin", "Welcome all");
        server.userPref(Map.of("action", "update_dp", "uid", admin, "dp", ScreensTest.picture()));
        comment("troller", "Nice one");
        server.action(Map.of("action", "comment_audio", "uid", admin, "id", "4", "comment", "With picture"));
        AudioViewActivity audio = openAudio();
        waitFor(() -> audio.comments.size() == 3);
        // A null convertView makes getView inflate a fresh row built from the comment at that
        // index.
        View newest = audio.commentsAdapter.getView(0, null, audio.commentsList);
        TextView adminName = newest.findViewById(R.id.tv_username);
        assertEquals("admin", adminName.getText().toString());
        // Only the user named admin is drawn in red.
        assertEquals(Color.RED, adminName.getCurrentTextColor());
        ImageView picture = newest.findViewById(R.id.iv_dp);
        // The row first shows a placeholder, and the wait passes once another drawable, the
        // downloaded picture, replaces it.
        Drawable placeholder = picture.getDrawable();
        waitFor(() -> picture.getDrawable() != placeholder);
        TextView otherName = audio.commentsAdapter.getView(1, null, audio.commentsList).findViewById(R.id.tv_username);
        assertEquals("troller", otherName.getText().toString());
        assertTrue(otherName.getCurrentTextColor() != Color.RED);
    }

    @Test
    public void aCommentOfTwoTo150CharactersIsPostedOnTop() throws Exception {
        comment("troller", "Nice one");
        String uid = newUser("poster");
        // Setting both UID and UNAME makes the comment box show instead of the profile link.
        setPref("UID", uid);
        setPref("UNAME", "poster");
        AudioViewActivity audio = openAudio();
        assertEquals(View.VISIBLE, audio.commentBoxContainer.getVisibility());
        waitFor(() -> audio.comments.size() == 1);
        // One character is refused with a toast; the test name gives the accepted range as 2 to
        // 150 characters.
        audio.commentEditText.setText("x");
        audio.sendButton.performClick();
        assertEquals("Check your comment", ShadowToast.getTextOfLatestToast());
        audio.commentEditText.setText("Great one");
        audio.sendButton.performClick();
        waitFor(() -> audio.comments.size() == 2);
        // The new comment is inserted at index 0, ahead of troller's older one.
        assertEquals("Great one", audio.comments.get(0).getComment());
        assertEquals("poster", audio.comments.get(0).getUsername());
        // The server itself now counts two comments for id 4, so the post reached it.
        assertEquals("2 comments", server.action(Map.of("action", "audio_comment_count", "id", "4")));
    }

    @Test
    public void withoutAUsernameTheLinkOpensAccounts() throws Exception {
        AudioViewActivity audio = openAudio();
        // With no username stored, the box is GONE and completeProfileText leads to
        // AccountsActivity.
        assertEquals(View.GONE, audio.commentBoxContainer.getVisibility());
        assertEquals(View.VISIBLE, audio.completeProfileText.getVisibility());
        audio.completeProfileText.performClick();
        assertEquals(AccountsActivity.class.getName(), lastStarted(audio).getComponent().getClassName());
    }

    @Test
    public void aCommentIsReportedFromItsMenu() throws Exception {
        // Reporting needs only a uid, so a user without a name is enough.
        String uid = newUser(null);
        setPref("UID", uid);
        comment("troller", "Rude words");
        AudioViewActivity audio = openAudio();
        waitFor(() -> audio.comments.size() == 1);
        // The option icon opens a PopupMenu, and clickMenuItem fires its report item directly.
        audio.commentsAdapter.getView(0, null, audio.commentsList).findViewById(R.id.iv_opt).performClick();
        ScreensTest.clickMenuItem(R.id.opt_report);
        waitFor(() -> "Reported. Thank you.".equals(ShadowToast.getTextOfLatestToast()));
        // The stored report holds comment id 1, its text, its author and the reporter's uid.
        assertEquals(Map.of("id", "1", "comment", "Rude words", "c_user", "troller", "uid", uid), server.reports.get(0));
    }
}
