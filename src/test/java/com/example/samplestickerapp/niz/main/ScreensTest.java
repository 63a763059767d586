/*
 * Covers the remaining screens: the shared header menu and logo, SettingsActivity reached from
 * Home, AboutUsActivity's web page, AccountsActivity's username and picture flows, and
 * ChayakkadaActivity's music and feedback. picture supplies the bytes of the app's own ic_dp.png
 * as an upload, and AudioViewTest reuses it. clickMenuItem fires an item of the latest PopupMenu,
 * and AudioViewTest uses it as well. The picture upload test runs in NATIVE graphics mode, unlike
 * the others.
 */
package com.example.samplestickerapp.niz.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.example.samplestickerapp.AppTest;
import com.example.samplestickerapp.Home;
import com.google.android.gms.ads.AdView;
import com.niz.stickers1.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class ScreensTest extends AppTest {

    static byte[] picture() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/ic_dp.png"));
    }

    static void clickMenuItem(int id) {
        // Calls the menu's listener with the found item instead of clicking a shown menu, so a
        // PopupMenu with a listener must already have been shown.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void theHeaderMenuOpensAboutAndSharesAndTheLogoGoesHome() {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        accounts.findViewById(R.id.iv_opt).performClick();
        // Choosing the account item while already on AccountsActivity starts nothing.
        clickMenuItem(R.id.opt_account);
        assertNull(lastStarted(accounts));
        clickMenuItem(R.id.opt_about_us);
        assertEquals(AboutUsActivity.class.getName(), lastStarted(accounts).getComponent().getClassName());
        clickMenuItem(R.id.opt_share);
        assertEquals(Intent.ACTION_SEND, lastStarted(accounts).getAction());
        // The logo starts Home and finishes the current screen.
        accounts.findViewById(R.id.iv_logo).performClick();
        assertEquals(Home.class.getName(), lastStarted(accounts).getComponent().getClassName());
        assertTrue(accounts.isFinishing());
    }

    @Test
    public void settingsOpensFromHomeWithTheHeader() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.but_settings).performClick();
        // Builds SettingsActivity from Home's own intent, so it starts just as the button starts
        // it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, lastStarted(home)).setup().get();
        // Settings carries an AdView and the shared header, whose option icon opens a popup menu.
        assertTrue(settings.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.header_container).getVisibility());
        settings.findViewById(R.id.iv_opt).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu() != null);
    }

    @Test
    public void aboutUsLoadsTheServersPage() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        WebView page = about.findViewById(R.id.webview);
        // The page is base_url plus about.php, so it points at this test's server.
        assertEquals(baseUrl + "about.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void accountsRefusesAShortNameAndSavesAFreeOne() throws Exception {
        // A stored uid whose user has no name makes AccountsActivity show the username form.
        setPref("UID", newUser(null));
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        assertEquals(View.VISIBLE, accounts.setUsernameContainer.getVisibility());
        // Three characters are refused with a toast; the minimum is four.
        accounts.usernameInput.setText("abc");
        accounts.submitButton.performClick();
        assertEquals("Minimum 4 characters", ShadowToast.getTextOfLatestToast());
        accounts.usernameInput.setText("trollking");
        accounts.submitButton.performClick();
        // Once the server accepts the name, the form hides, the name shows and userSession holds
        // it.
        waitFor(() -> accounts.setUsernameContainer.getVisibility() == View.GONE);
        assertEquals("trollking", accounts.usernameView.getText().toString());
        assertEquals("trollking", accounts.userSession.getUserName());
    }

    @Test
    public void accountsShowsTheServersRefusalOfATakenName() throws Exception {
        // Registering trollking first makes the later request for the same name collide.
        newUser("trollking");
        setPref("UID", newUser(null));
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        accounts.usernameInput.setText("trollking");
        accounts.submitButton.performClick();
        // The refusal text comes from the server; the form stays visible and no name is saved.
        waitFor(() -> "User with same name already found. Choose a different one".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, accounts.setUsernameContainer.getVisibility());
        assertFalse(accounts.userSession.hasUserName());
    }

    /**
     * Runs with native graphics, unlike the other tests here.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureIsCroppedUploadedAndSaved() throws Exception {
        String uid = newUser("trollking");
        setPref("UID", uid);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(accounts);
        // Tapping the avatar starts a chooser for result that wraps an ACTION_PICK intent.
        accounts.avatarView.performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning a picked content uri as the chooser's result makes the activity start UCrop
        // next.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop request caps the width at 200 px and sets an x aspect ratio of 1.
        assertEquals(200, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        // UCrop does not run, so the test writes the picture bytes to temp_dp.jpg in the cache and
        // returns its file uri as the crop output.
        File cropped = new File(accounts.getCacheDir(), "temp_dp.jpg");
        Files.write(cropped.toPath(), picture());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
        waitFor(() -> "Profile picture updated".equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture URL is base_url plus dp/, the uid and .jpg.
        assertEquals(baseUrl + "dp/" + uid + ".jpg", accounts.userSession.getDisplayPicture());
    }

    @Test
    public void aSavedPictureIsDownloadedAndShown() throws Exception {
        String uid = newUser("trollking");
        setPref("UID", uid);
        // update_dp returns a path that is appended to base_url to form the DP preference.
        setPref("DP", baseUrl + server.userPref(Map.of("action", "update_dp", "uid", uid, "dp", picture())));
        // The activity is only created at first, so the placeholder can be captured before start
        // and resume begin the download.
        ActivityController<AccountsActivity> controller = Robolectric.buildActivity(AccountsActivity.class).create();
        Drawable placeholder = controller.get().avatarView.getDrawable();
        AccountsActivity accounts = controller.start().resume().visible().get();
        waitFor(() -> accounts.avatarView.getDrawable() != placeholder);
        // The download is cached as dp.jpg with exactly the uploaded bytes.
        assertArrayEquals(picture(), Files.readAllBytes(new File(accounts.getCacheDir(), "dp.jpg").toPath()));
    }

    @Test
    public void chayakkadaPlaysMusicWithAMuteToggleAndStopsOnPause() {
        ActivityController<ChayakkadaActivity> controller = Robolectric.buildActivity(ChayakkadaActivity.class).setup();
        ChayakkadaActivity chayakkada = controller.get();
        // ASSERT makes any call in a wrong player state fail the test, so the mute and pause steps
        // must keep the states valid.
        shadowOf(chayakkada.bgmPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        assertTrue(chayakkada.bgmPlayer.isPlaying());
        // The first tap pauses and sets muted, and the second plays again.
        chayakkada.audioToggle.performClick();
        assertFalse(chayakkada.bgmPlayer.isPlaying());
        assertTrue(chayakkada.muted);
        chayakkada.audioToggle.performClick();
        assertTrue(chayakkada.bgmPlayer.isPlaying());
        // Pausing the activity stops the music.
        controller.pause();
        assertFalse(chayakkada.bgmPlayer.isPlaying());
    }

    @Test
    public void chayakkadaSendsFeedbackOnceAndRefusesEmptyText() throws Exception {
        ChayakkadaActivity chayakkada = Robolectric.buildActivity(ChayakkadaActivity.class).setup().get();
        // Empty text only toasts; the single report at the end shows it sent nothing.
        chayakkada.sendButton.performClick();
        assertEquals("Please type something and press send", ShadowToast.getTextOfLatestToast());
        chayakkada.commentEditText.setText("Great tea");
        chayakkada.sendButton.performClick();
        // On success both the comment box and its label hide, so feedback is sent once per screen.
        waitFor(() -> chayakkada.findViewById(R.id.comment_box_conainer).getVisibility() == View.GONE);
        assertEquals(View.GONE, chayakkada.findViewById(R.id.tv_label).getVisibility());
        assertEquals("Thank your for your comment..", ShadowToast.getTextOfLatestToast());
        // Feedback is stored as a report whose c_user is CHAYAKKADA.
        assertEquals(1, server.reports.size());
        assertEquals("CHAYAKKADA", server.reports.get(0).get("c_user"));
        assertEquals("Great tea", server.reports.get(0).get("comment"));
    }
}
