/*
 * Runs the shared header of the app's screens: it finds the given activity's header, alert,
 * loading, error and update views, wires their clicks and loads a banner ad. It keeps user details
 * (UID, user name, display picture path and an open count) in the private "PREFS" shared
 * preferences. The constructor runs setup in a fixed order: it looks up the views, then, only on
 * the Home screen, counts the open, checks for an update and registers a user when no UID is
 * stored. The alert box is filled by showAlert and closed by its OK button, which runs the
 * callback showAlert stored. A nested helper sizes a ListView to fit all its rows.
 */
package com.example.samplestickerapp.niz.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.f;
import com.a.b.j;
import com.example.samplestickerapp.Home;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.niz.stickers1.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The instance is the one click listener for the logo, options icon, update text and must-update
 * container, and onClick tells them apart by reference.
 */
public class HomeHeaderHelper implements View.OnClickListener {
    Activity activity;
    LinearLayout loadingView;
    LinearLayout errorLoadingView;
    LinearLayout alertBox;
    TextView alertText;
    Button alertOkButton;
    RelativeLayout headerContainer;
    /**
     * Set by showAlert and cleared by the OK button or hideAlert; public so the owning screen can
     * read whether the alert box is up.
     */
    public boolean alertShowing = false;
    PopupMenu optionsMenu;
    ImageView logoImage;
    ImageView optionsImage;
    RelativeLayout mustUpdateContainer;
    TextView updateText;
    /**
     * Stays null until checkForUpdate finds a newer version; onClick parses it when the update
     * text or container is tapped.
     */
    String updateUrl = null;
    /**
     * Replaced on every showAlert call and run when OK is tapped.
     */
    Runnable alertCallback;

    public HomeHeaderHelper(Activity activity) {
        this.activity = activity;
        headerContainer = activity.findViewById(R.id.header_container);
        // Raises the header above its siblings in the parent layout so they don't draw over it.
        headerContainer.bringToFront();

        //initialize show ads//
        MobileAds.initialize(activity, activity.getString(R.string.app_id));
        AdView adView = activity.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Must run before the three calls below, which use the loading view, alert box and update
        // text it looks up.
        initViews();
        trackAppOpens();
        checkForUpdate();

        // Registration runs only on Home, and only when isLoggedIn finds no stored UID.
        if (activity.getClass() == Home.class && !isLoggedIn())
            registerNewUser();

        alertOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertBox.setVisibility(View.GONE);
                // Runs the callback from the latest showAlert call after the box is hidden.
                alertCallback.run();
                alertShowing = false;
            }
        });

        errorLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the screen by launching its own starting intent and finishing this
                // instance, so the whole setup, registration included, runs again.
                activity.startActivity(activity.getIntent());
                activity.finish();
            }
        });
    }

    private void saveUid(String uid) {
        activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("UID", uid).apply();
        // Called once registration returns a UID; the toast greets the new user.
        Toast.makeText(activity, activity.getString(R.string.welcome_malayalam), Toast.LENGTH_SHORT).show();
    }

    void initViews() {
        alertBox = activity.findViewById(R.id.alert_box);
        alertText = activity.findViewById(R.id.tv_alert);
        alertOkButton = activity.findViewById(R.id.button_alert_ok);
        loadingView = activity.findViewById(R.id.loading);
        errorLoadingView = activity.findViewById(R.id.error_loading);
        logoImage = activity.findViewById(R.id.iv_logo);
        logoImage.setOnClickListener(this);

        optionsImage = activity.findViewById(R.id.iv_opt);
        optionsImage.setOnClickListener(this);

        mustUpdateContainer = activity.findViewById(R.id.must_update_container);
        updateText = activity.findViewById(R.id.tv_update);
        updateText.setOnClickListener(this);
        mustUpdateContainer.setOnClickListener(this);

        // The popup is anchored to the options icon and shown from onClick.
        optionsMenu = new PopupMenu(activity, optionsImage);
        optionsMenu.getMenuInflater().inflate(R.menu.options_menu, optionsMenu.getMenu());
        optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.opt_account) {
                    // Returns true only when it starts a screen or shares; choosing the entry for
                    // the current screen falls through to return false.
                    if (activity.getClass() != AccountsActivity.class) {
                        activity.startActivity(new Intent(activity, AccountsActivity.class));
                        return true;
                    }
                } else if (id == R.id.opt_about_us) {
                    if (activity.getClass() != AboutUsActivity.class) {
                        activity.startActivity(new Intent(activity, AboutUsActivity.class));
                        return true;
                    }
                } else if (id == R.id.opt_share) {
                    shareApp();
                    return true;
                }
                return false;
            }
        });
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Overwrites any earlier name; hasUserName and getUserName read the same key.
     */
    public void saveUserName(String uName) {
        activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("UNAME", uName).apply();
    }

    public static class LayoutUtils {
        /**
         * Sets the list's height to the total of all its rows, so every row shows at once; without
         * an adapter it does nothing.
         */
        public static void setListViewHeight(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null)
                return;
            int height = 0;
            // Each row gets at most the list's current width and unlimited height, so its measured
            // height is its full natural height.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Passing null as convertView builds a new row view each time, so no view is
                // reused while measuring.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                height = height + listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Rows plus one divider between each pair. For example, 3 rows of 40px with a 2px
            // divider give 120 + 2 * 2 = 124, and no rows give 0.
            params.height = height + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            // Makes the new height take effect on the next layout pass.
            listView.requestLayout();
        }
    }

    /**
     * Replaces any alert already showing, together with its callback.
     */
    public void showAlert(String text, Runnable callback) {
        alertShowing = true;
        alertText.setText(text);
        alertBox.setVisibility(View.VISIBLE);
        alertCallback = callback;
    }

    @Override
    public void onClick(View view) {
        // Tapping the logo while on Home does nothing.
        if (view == logoImage && activity.getClass() != Home.class) {
            activity.startActivity(new Intent(activity, Home.class));
            // finishAffinity finishes this activity and the ones below it in the task that share
            // its affinity, leaving the new Home screen.
            activity.finishAffinity();
        }
        if (view == optionsImage) {
            optionsMenu.show();
        }
        if (view == updateText || view == mustUpdateContainer) {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW);
            updateIntent.setData(Uri.parse(updateUrl));
            activity.startActivity(updateIntent);
        }
    }

    void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the share_text string followed by the Play Store page of this
        // package.
        String shareBody = activity.getString(R.string.share_text) + "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        activity.startActivity(intent);
    }

    /**
     * Stores only the path; getDisplayPicture reads it back.
     */
    public void saveDisplayPicture(String dpPath) {
        activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("DP", dpPath).apply();
    }

    void checkForUpdate() {
        // Only Home checks for updates; the loading view stays up until the callback runs.
        if (activity.getClass() == Home.class) {
            showLoading();
            j.a(activity)
                    .b(activity.getString(R.string.base_url) + "update.php")
                    .a().a(new f<String>() {
                @Override
                public void a(Exception e, String result) {
                    hideLoading();
                    if (result != null) {
                        try {
                            JSONArray ja = new JSONArray(result);
                            // Reads only the first object of the returned array; its version, url,
                            // imp and note fields are all read as strings.
                            String version = ja.getJSONObject(0).getString("version");
                            String url = ja.getJSONObject(0).getString("url");
                            String isImportant = ja.getJSONObject(0).getString("imp");
                            String note = ja.getJSONObject(0).getString("note");
                            TextView noteText = activity.findViewById(R.id.tv_note);
                            noteText.setText(note);
                            // The update text shows only when the server version exceeds 2; for
                            // example version "3" with imp "1" shows both the update text and the
                            // must-update container, while version "2" shows neither.
                            int v = Integer.parseInt(version);
                            int vCode = 2;
                            if (v > vCode) { //show update button
                                updateUrl = url;
                                updateText.setVisibility(View.VISIBLE);
                                if (Integer.parseInt(isImportant) > 0) {
                                    mustUpdateContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e1) {
                            // A reply missing a field fails before the note is set, so the note
                            // and update views keep their previous state.
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    void trackAppOpens() {
        if (activity.getClass() == Home.class) {
            // Counts opens of Home: the first open reads 0 and writes 1, and each later open
            // writes the value read plus one.
            int timesOpened = activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("VIEW", 0);
            if (timesOpened == 0) {
                activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putInt("VIEW", 1).apply();
            } else {
                activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putInt("VIEW", timesOpened + 1).apply();
                // The value read before the increment decides the prompt, so the share request
                // shows on the 3rd, 7th, 26th, 41st and 60th opens, and its OK button opens the
                // share sheet.
                if (timesOpened == 2 || timesOpened == 6 || timesOpened == 25 || timesOpened == 40 || timesOpened == 59) {
                    showAlert(activity.getString(R.string.share_req), new Runnable() {
                        @Override
                        public void run() {
                            shareApp();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shown when registration fails; tapping it restarts the activity.
     */
    public void showErrorLoading() {
        errorLoadingView.setVisibility(View.VISIBLE);
    }

    public void requestStoragePermissions() {
        // One request for both, since a second request while the first dialog is open is dropped.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
    }

    /**
     * Hides the box without running the stored callback.
     */
    public void hideAlert() {
        alertBox.setVisibility(View.GONE);
        alertShowing = false;
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    boolean isLoggedIn() {
        String uid = activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("UID", null);
        // Only whether a UID is stored is checked.
        return uid != null;
    }

    void registerNewUser() {
        showLoading();
        j.a(activity)
                .b(activity.getString(R.string.base_url) + "user_pref.php")
                .b("action", "new_mt_u")
                .a().a(new f<String>() {
            @Override
            public void a(Exception e, String result) {
                hideLoading();
                // A null result or the text "ERROR" counts as failure: no UID is saved and the
                // error view lets the user retry.
                if (result != null && !result.equals("ERROR")) {
                    saveUid(result);
                } else {
                    showErrorLoading();
                }
            }
        });
    }

    public String getUid() {
        // With no stored UID this returns the text "null", while isLoggedIn checks for a real
        // null.
        return activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("UID", "null");
    }

    public String getUserName() {
        // With no stored name this returns the text "null", while hasUserName checks for a real
        // null.
        return activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("UNAME", "null");
    }

    public String getDisplayPicture() {
        // Returns a real null when no picture path is stored.
        return activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("DP", null);
    }

    public boolean hasUserName() {
        return activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("UNAME", null) != null;
    }
}
