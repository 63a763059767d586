/*
 * Shows a list of audio items for a given offset, priority and category, with inline playback,
 * likes, comment counts, and saving and sharing of each audio file that is unlocked by a rewarded
 * ad. onCreate reads the three values from the launching intent, asks for the audio list via
 * get.php and the category list via cats.php, and wires one shared MediaPlayer. The playingView
 * and playing fields track which row owns that player. Changing priority or category never
 * refilters in place: it starts a fresh TrollActivity with offset "1" and finishes this one. Liked
 * ids are kept in the PREFS preferences under AUD_LIKES, and a row shows its lock icon whenever
 * Uvvo/Audio/<id>.mp3 is absent from external storage.
 */
package com.example.samplestickerapp.niz.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.f;
import com.a.b.j;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.niz.stickers1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrollActivity extends AppCompatActivity implements RewardedVideoAdListener{

    ListView listView;
    ArrayList<AudioItem> audios;
    AudioListAdapter adapter;
    MediaPlayer player;
    /**
     * Row view whose play toggle belongs to the current playback, or null when no row is playing;
     * onPrepared starts audio only while it is non-null.
     */
    View playingView;
    HomeHeaderHelper headerHelper;
    RewardedVideoAd rewardedAd;
    TextView topButton, newButton;
    Spinner categorySpinner;
    List<String> categories;

    /**
     * Set when preparation is requested and cleared by resetPlayer; the toggle handler needs this
     * flag and playingView to match before it treats a tap as stop.
     */
    boolean playing = false;

    /**
     * All three come from the launching intent; priority and category are passed on unchanged when
     * relaunching for the other setting.
     */
    String offset, priority, category;

    /**
     * Lets only one like request run at a time; taps made while one is pending are dropped, not
     * queued.
     */
    boolean likeInProgress = false;

    /**
     * Puts the player back in the idle state, so setDataSource is legal again, and hides the
     * current row's loading spinner; callers clear playingView themselves. With a null player,
     * playing is left as it was.
     */
    public void resetPlayer(MediaPlayer player) {
        if (player != null) {
            player.reset();
            if (playingView!= null) {
                RelativeLayout loading = playingView.findViewById(R.id.loading_container);
                loading.setVisibility(View.GONE);
            }
            playing = false;
        }
    }

    /**
     * The player must be idle (new or just reset) before setDataSource. playing turns true before
     * preparation finishes, and on IOException nothing starts and playing keeps its earlier value.
     */
    public void prepareAudio(MediaPlayer player, String url) {
        if (player != null) {
            try {
                player.setDataSource(url);
                player.prepareAsync();
                playing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troll);

        headerHelper = new HomeHeaderHelper(this);
        headerHelper.requestStoragePermissions();

        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);


        loadRewardedAd();

        bindViews();

        listView = findViewById(R.id.listView);
        audios = new ArrayList<>();
        player = new MediaPlayer();
        adapter = new AudioListAdapter(audios, 0, this);
        listView.setAdapter(adapter);
        categorySpinner = findViewById(R.id.spinner_cat);

        // The intent must carry offset, prio and cat strings; priority in particular is
        // dereferenced on the next line.
        offset = getIntent().getExtras().getString("offset");
        priority = getIntent().getExtras().getString("prio");
        category = getIntent().getExtras().getString("cat");

        // Disables the button for the current priority so it can't relaunch the same list; any
        // other prio value leaves both buttons enabled.
        if (priority.equals("top")) {
            disableButton(topButton);
        } else if (priority.equals("new")) {
            disableButton(newButton);
        }

        loadCategories();

        headerHelper.showLoading();

        // The callback gets a result string or null. Null shows the error state; a non-null but
        // malformed body is only logged, which leaves the list empty.
        j.a(this)
                .b(getString(R.string.base_url) + "get.php")
                .b("what", "audio")
                .b("offset", offset)
                .b("prio", priority)
                .b("cat", category)
                .a()
                .a(new f<String>() {
                    @Override
                    public void a(Exception e, String result) {
                        headerHelper.hideLoading();
                        if(result != null) {
                            try {
                                JSONArray array = new JSONArray(result);

                                // Each element needs name, url, likes and id; a missing key throws
                                // JSONException, which ends the loop but keeps the items already
                                // added.
                                for (int i = 0; i < array.length(); i++) {
                                    String name = array.getJSONObject(i).getString("name");
                                    String url = array.getJSONObject(i).getString("url");
                                    String likes = array.getJSONObject(i).getString("likes");
                                    String id = array.getJSONObject(i).getString("id");

                                    audios.add(new AudioItem(name, url, likes, id));
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            headerHelper.showErrorLoading();
                        }
                    }
                });

        // Restores the finished row's play icon, clears playingView and resets the player so the
        // next tap can set a data source. playing stays true, but the toggle check also compares
        // playingView, so a later tap takes the start branch.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ImageView toggle = playingView.findViewById(R.id.iv_toggle_play);
                toggle.setImageResource(R.drawable.ic_play);
                playingView = null;
                player.reset();
            }
        });

        // If the user stopped the row before preparation ended, playingView is null and the
        // prepared audio is not started.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (playingView!= null) {
                    RelativeLayout loading = playingView.findViewById(R.id.loading_container);
                    loading.setVisibility(View.GONE);
                    player.start();
                }
            }
        });

        // Opens the detail screen with the parcelled item under "audio", including any comment
        // count stored on it by the row's count callback.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(TrollActivity.this, AudioViewActivity.class);
                intent.putExtra("audio", audios.get(i));
                startActivity(intent);
            }
        });
    }

    /**
     * Gives the button the white-on-black look and blocks taps on it.
     */
    void disableButton(TextView button) {
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.BLACK);
        button.setClickable(false);
        button.setEnabled(false);
    }

    /**
     * Called once in onCreate and again from the unlock listener's r() and t() callbacks, so a new
     * ad is ready for the next unlock.
     */
    void loadRewardedAd() {
        rewardedAd.loadAd("YOUR_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }

    /**
     * Does nothing when no ad has loaded yet; in that case the unlock flow shows nothing and no
     * reward callback follows.
     */
    void showRewardedAd() {
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    void loadCategories() {
        headerHelper.showLoading();
        j.a(this)
                .b(getString(R.string.base_url) + "cats.php")
                .a()
                .a(new f<String>() {
                    @Override
                    public void a(Exception e, String result) {
                        headerHelper.hideLoading();
                        if (result != null) {
                            // Splits on commas with any surrounding whitespace, e.g. "Pranks ,
                            // Fun,Calls" becomes ["Pranks", "Fun", "Calls"].
                            categories = Arrays.asList(result.split("\\s*,\\s*"));
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(TrollActivity.this, android.R.layout.simple_spinner_item,
                                    categories);

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            categorySpinner.setAdapter(adapter);
                            // Preselects the category this screen was opened with so the spinner
                            // matches the loaded list.
                            categorySpinner.setSelection(categories.indexOf(category));

                            // The spinner can report its current selection to this listener, so
                            // the check below keeps the preselected category from relaunching the
                            // screen.
                            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Relaunches only when the chosen category differs, resetting
                                    // offset to "1" and keeping the current priority.
                                    if (!category.equals(categories.get(i))) {
                                        Intent intent = new Intent(TrollActivity.this, TrollActivity.class);
                                        intent.putExtra("offset", "1");
                                        intent.putExtra("cat", categories.get(i));
                                        intent.putExtra("prio", priority);
                                        startActivity(intent);
                                        finish();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                    }
                });
    }

    /**
     * Must run before onCreate calls disableButton, since it assigns topButton and newButton. Both
     * buttons relaunch with the current category and offset "1".
     */
    void bindViews() {
        newButton = findViewById(R.id.tv_but_new);
        topButton = findViewById(R.id.tv_but_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TrollActivity.this, TrollActivity.class);
                intent.putExtra("prio", "top");
                intent.putExtra("offset", "1");
                intent.putExtra("cat", category);
                startActivity(intent);
                finish();
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TrollActivity.this, TrollActivity.class);
                intent.putExtra("prio", "new");
                intent.putExtra("offset", "1");
                intent.putExtra("cat", category);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Shares the activity's audios list, so items added in onCreate appear after
     * notifyDataSetChanged.
     */
    class AudioListAdapter extends ArrayAdapter<AudioItem> {
        Context context;
        ArrayList<AudioItem> audios;

        /**
         * The resource id passed as 0 is not used for rows, because getView inflates its own
         * layout.
         */
        public AudioListAdapter(ArrayList<AudioItem> audios, int textViewResourceId, Context context) {
            super(context, textViewResourceId, audios);
            this.context = context;
            this.audios = audios;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final AudioItem item = audios.get(position);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.troll_audio_list_style, null, true);

            TextView tvName = view.findViewById(R.id.tv_filename);
            tvName.setText(item.getName());
            
            final TextView tvLikeCount = view.findViewById(R.id.tv_likes);
            final TextView tvCommentCount = view.findViewById(R.id.tv_comments);
            tvLikeCount.setText(item.getLikes() + " likes");

            // On success the returned text replaces the row's count and is stored on the item,
            // overwriting the "0 comments" default.
            j.a(context)
                    .b(getString(R.string.base_url) + "action.php")
                    .b("action", "audio_comment_count")
                    .b("id", item.getId())
                    .a()
                    .a(new f<String>() {
                        @Override
                        public void a(Exception e, String result) {
                            if (result != null) {
                                tvCommentCount.setText(result);
                                audios.get(position).setCommentCount(result);
                            }
                        }
                    });

            final ImageView likeButton = view.findViewById(R.id.iv_like);
            final ImageView shareButton = view.findViewById(R.id.iv_share);
            final ImageView whatsappShare = view.findViewById(R.id.iv_whatsapp);
            final ImageView lockIcon = view.findViewById(R.id.iv_lock);

            // Rows are inflated fresh, so the lock only ever needs to be made visible, never
            // hidden again here.
            if (isAudioMissing(item.getId())) {
                lockIcon.setVisibility(View.VISIBLE);
            }

            final View finalView = view;
            // Both share buttons go through unlockAndDownload. The lock icon and share button are
            // passed in so the reward callbacks can hide the lock and click share again.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unlockAndDownload(item.getUrl(), item.getId(), lockIcon, shareButton);
                }
            });

            whatsappShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unlockAndDownload(item.getUrl(), item.getId(), lockIcon, shareButton);
                }
            });

            // Ids already stored as liked have their like button hidden when the row is built.
            if (isLiked(item.getId())) {
                likeButton.setVisibility(View.GONE);
            }

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeAudio(item.getId(), tvLikeCount, likeButton);
                }
            });

            final ImageView playToggle = view.findViewById(R.id.iv_toggle_play);
            // Three cases. Tapping the playing row stops it. Tapping another row while one plays
            // resets the old row's icon and the player, then starts the new one. Otherwise
            // playback simply starts. Example: A plays, B is tapped, A shows play, the player
            // resets, playingView becomes B, B's URL is prepared and B shows pause.
            playToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playing && playingView == finalView) {
                        playToggle.setImageResource(R.drawable.ic_play);
                        resetPlayer(player);
                        playingView = null;
                    } else {
                        if (playingView != null) {
                            ImageView toggle = playingView.findViewById(R.id.iv_toggle_play);
                            toggle.setImageResource(R.drawable.ic_play);
                            resetPlayer(player);
                        }

                        playingView = finalView;
                        prepareAudio(player, item.getUrl());
                        playToggle.setImageResource(R.drawable.ic_pause);
                        playing = true;
                    }
                }
            });

            return view;
        }
    }

    /**
     * The guard drops taps while a like request is pending.
     */
    void likeAudio(final String id, final TextView likeCount, final ImageView button) {
        if (!likeInProgress) {
            likeInProgress = true;
            j.a(TrollActivity.this)
                    .b(getString(R.string.base_url) + "action.php")
                    .b("action", "like_audio")
                    .b("id", id)
                    .b("uid", headerHelper.getUid())
                    .a()
                    .a(new f<String>() {
                        @Override
                        public void a(Exception e, String result) {
                            // Cleared whatever the outcome, so a failed request does not block
                            // later likes.
                            likeInProgress = false;
                            if (result != null) {
                                // Any non-null result is shown as the like text and hides the
                                // button; only results other than "ERROR" are recorded as liked.
                                likeCount.setText(result);
                                button.setVisibility(View.GONE);

                                if (!result.equals("ERROR")) {
                                    String likes = getSharedPreferences("PREFS", MODE_PRIVATE)
                                            .getString("AUD_LIKES", null);

                                    SharedPreferences.Editor editor;
                                    // Stored format example: liking id 5 first stores "5,"; liking
                                    // 7 next stores "5, 7,,". isLiked's split turns that into
                                    // ["5", "7"], because split drops trailing empty strings.
                                    if (likes == null) {
                                        editor = getSharedPreferences("PREFS", MODE_PRIVATE).edit().putString("AUD_LIKES", id + ",");
                                    } else {
                                        likes += " " + id + ",";
                                        editor = getSharedPreferences("PREFS", MODE_PRIVATE).edit().putString("AUD_LIKES", likes + ",");
                                    }

                                    editor.apply();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * With the file missing, the user confirms an alert, an ad is shown and a reward saves the
     * audio. With the file present, it is shared at once.
     */
    void unlockAndDownload(final String url, final String id, final ImageView lockIcon, final ImageView shareButton) {
        if (isAudioMissing(id)) {
            headerHelper.showAlert(getString(R.string.unlock_alert), new Runnable() {
                @Override
                public void run() {
                    showRewardedAd();
                    // The listener is set inside the confirmation runnable, so it applies to the
                    // ad shown for this row's id, url, lock icon and share button.
                    rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            // The callback gets the saved File, and a null exception means
                            // success; only then is the lock hidden and the toast shown.
                            j.a(TrollActivity.this)
                                    .b(url)
                                    .b(getAudioFile(id))
                                    .a(new f<File>() {
                                        @Override
                                        public void a(Exception e, File result) {
                                            if (e == null) {
                                                lockIcon.setVisibility(View.GONE);
                                                Toast.makeText(TrollActivity.this, "Saved audio file", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void o() {

                        }

                        @Override
                        public void p() {

                        }

                        @Override
                        public void q() {

                        }

                        @Override
                        public void r() {
                            // Clicks the share button again, which re-enters unlockAndDownload. If
                            // the file now exists it is shared; otherwise the alert appears again.
                            // A new ad is then loaded.
                            shareButton.callOnClick();
                            loadRewardedAd();
                        }

                        @Override
                        public void s() {

                        }

                        @Override
                        public void t() {
                            loadRewardedAd();
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode) {
                            Toast.makeText(TrollActivity.this, "Failed to load", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            shareAudio(getAudioFile(id));
        }
    }

    /**
     * Checks the same path that getAudioFile builds, since both take the name from audioFileName.
     */
    boolean isAudioMissing(String id) {
        File audioFile = new File(Environment.getExternalStorageDirectory() + "/Uvvo/Audio/" + audioFileName(id));

        return !audioFile.exists();
    }

    /**
     * mkdirs creates Uvvo/Audio if absent; its result is ignored, and the File is returned either
     * way.
     */
    File getAudioFile(String id) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Uvvo/Audio");
        dir.mkdirs();
        return new File(dir.getAbsolutePath() + "/" + audioFileName(id));
    }

    /**
     * getName keeps only the last path segment, e.g. id "12" gives "12.mp3" and id "x/12" also
     * gives "12.mp3", so the file stays directly in the audio folder.
     */
    private static String audioFileName(String id) {
        return new File(id + ".mp3").getName();
    }

    /**
     * A null preference means nothing has been liked yet.
     */
    boolean isLiked(String id) {
        String likes = getSharedPreferences("PREFS", MODE_PRIVATE)
                .getString("AUD_LIKES", null);

        if (likes == null) {
            return false;
        }

        // The split trims spaces around commas, so contains makes an exact match against each
        // stored id.
        List<String> items = Arrays.asList(likes.split("\\s*,\\s*"));

        return items.contains(id);
    }

    /**
     * The FileProvider authority must match a provider declared with that name. The
     * read-permission flag lets the chosen app open the content URI.
     */
    void shareAudio(File audio) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.niz.stickers1.fileprovider", audio));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Choose app"));
    }

    /**
     * Stops audio when the screen leaves the foreground; the row icon and playingView are left
     * unchanged.
     */
    @Override
    protected void onPause() {
        if (player.isPlaying()) {
            player.stop();
        }

        super.onPause();
    }

    /**
     * Frees the player; no MediaPlayer call is valid on it after this.
     */
    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    // AD SDK
    @Override
    public void o() {

    }

    @Override
    public void p() {

    }

    @Override
    public void q() {

    }

    @Override
    public void r() {

    }

    @Override
    public void s() {

    }

    @Override
    public void t() {

    }

    /**
     * The activity's own listener methods are empty; the unlock flow registers its own anonymous
     * listener.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    /**
     * Carries one list item to AudioViewActivity. The Parcel constructor must read the fields in
     * the order writeToParcel writes them: name, url, likes, id, commentCount.
     */
    @SuppressLint("ParcelCreator")
    public static class AudioItem implements Parcelable {
        String name;
        String url;
        String likes;
        String id;
        String commentCount;

        public static final Parcelable.Creator<AudioItem> CREATOR
                = new Parcelable.Creator<AudioItem>() {
            public AudioItem createFromParcel(Parcel in) {
                return new AudioItem(in);
            }

            public AudioItem[] newArray(int size) {
                return new AudioItem[size];
            }
        };

        protected AudioItem(Parcel in) {
            name = in.readString();
            url = in.readString();
            likes = in.readString();
            id = in.readString();
            commentCount = in.readString();
        }

        public AudioItem(String name, String url, String likes, String id) {
            this.name = name;
            this.url = url;
            this.likes = likes;
            this.id = id;
            // Default text until the row's comment-count callback supplies a value.
            this.commentCount = "0 comments";
        }

        public String getName() {
            return name;
        }

        public void setCommentCount(String commentCount) {
            this.commentCount = commentCount;
        }

        public String getCommentCount() {return commentCount;}

        public String getUrl() {
            return url;
        }

        public String getLikes() {
            return likes;
        }

        /**
         * Returns 0 because the item holds only strings and no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        public String getId() {
            return id;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(url);
            parcel.writeString(likes);
            parcel.writeString(id);
            parcel.writeString(commentCount);
        }
    }
}
