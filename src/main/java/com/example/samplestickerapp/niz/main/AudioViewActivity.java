/*
 * Shows one audio item from the launching intent and lets the user fetch it to external storage,
 * play and pause it, like it, share it, and read or post comments. The play toggle checks whether
 * the file is already on disk and then either fetches it or plays it; preparePlayer has to run
 * once before togglePlayback. Liked ids are kept in the "PREFS" shared preferences under
 * "AUD_LIKES", which likeAudio writes and isLiked reads. The comments list is shared by the load
 * callback, the send handler and CommentAdapter, which draws each row and offers a report action.
 */
package com.example.samplestickerapp.niz.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.f;
import com.a.b.j;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.niz.stickers1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioViewActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent extra; its id names the local file and goes with most
     * requests made here.
     */
    TrollActivity.AudioItem audio;
    HomeHeaderHelper activityHelper;
    ListView commentsList;
    ImageView playToggle, likeButton, shareButton, whatsappButton , sendButton;
    TextView likesText , titleText , completeProfileText;
    MediaPlayer mediaPlayer;
    LinearLayout commentBoxContainer;
    EditText commentEditText;
    /**
     * audioLoaded stops the player from being given a data source twice, and playing records
     * whether the last toggle started or paused playback.
     */
    boolean audioLoaded = false, playing = false;
    CommentAdapter commentsAdapter;
    /**
     * The same list object is handed to CommentAdapter, so rows added here appear after
     * notifyDataSetChanged.
     */
    ArrayList<Comment> comments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_view);
        activityHelper = new HomeHeaderHelper(this);
        // The launching intent must carry an "audio" extra of this type; if the intent has no
        // extras, getExtras() returns null and this line throws.
        audio = (TrollActivity.AudioItem) getIntent().getExtras().get("audio");
        commentsList = findViewById(R.id.lv_comments);
        playToggle = findViewById(R.id.iv_toggle_play);
        likeButton = findViewById(R.id.iv_like);
        shareButton = findViewById(R.id.iv_share);
        whatsappButton = findViewById(R.id.iv_whatsapp);
        likesText = findViewById(R.id.tv_like_comments);
        titleText = findViewById(R.id.tv_title);
        setupCommentBox();
        likesText.setText(audio.getLikes() + " likes - " + audio.getCommentCount());
        titleText.setText(audio.getName());
        mediaPlayer = new MediaPlayer();
        // The icon shows download until the file exists; the click handler below checks the disk
        // again on every tap.
        if (!isDownloaded(audio.getId())) playToggle.setImageResource(R.drawable.ic_download);

        playToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownloaded(audio.getId())) {
                    playToggle.setImageResource(R.drawable.ic_play);
                    // MediaPlayer throws IllegalStateException if setDataSource is called on a
                    // player that already has one, so the player is prepared only on the first
                    // tap.
                    if (!audioLoaded) {
                        preparePlayer();
                        audioLoaded = true;
                    }
                    togglePlayback();
                } else {
                    activityHelper.showLoading();
                    // The audio URL and the target file from getAudioFile are passed in. In the
                    // callback a null exception counts as success, and the player is prepared but
                    // not started, so the next tap only has to toggle playback.
                    j.a(AudioViewActivity.this).b(audio.getUrl())
                            .b(getAudioFile(audio.getId()))
                            .a(new f<File>() {
                                @Override
                                public void a(Exception e, File file) {
                                    activityHelper.hideLoading();
                                    if (e == null) {
                                        playToggle.setImageResource(R.drawable.ic_play);
                                        preparePlayer();
                                        audioLoaded = true;
                                    } else {
                                        activityHelper.showErrorLoading();
                                    }
                                }
                            });
                }
            }
        });
        // An id already stored as liked hides the button, so this screen cannot send a second like
        // for it.
        if (isLiked(audio.getId())) {
            likeButton.setVisibility(View.GONE);
        } else {
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeAudio(audio.getId(), likeButton);
                }
            });
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the file on disk; otherwise the play toggle is shaken twice to
                // point at the download.
                if (isDownloaded(audio.getId())) {
                    shareAudio(getAudioFile(audio.getId()), false);
                } else {
                    YoYo.with(Techniques.Tada).repeat(2).duration(1000).playOn(playToggle);
                    Toast.makeText(AudioViewActivity.this, "First you have to download the file", Toast.LENGTH_SHORT).show();
                }
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownloaded(audio.getId())) {
                    // Passing true limits the send intent to one fixed package instead of offering
                    // every matching app.
                    shareAudio(getAudioFile(audio.getId()), true);
                } else {
                    YoYo.with(Techniques.Tada).repeat(2).duration(1000).playOn(playToggle);
                    Toast.makeText(AudioViewActivity.this, "First you have to download the file", Toast.LENGTH_SHORT).show();
                }
            }
        });
        comments = new ArrayList<>();
        commentsAdapter = new CommentAdapter(this,0,comments);
        commentsList.setAdapter(commentsAdapter);
        activityHelper.showLoading();
        // Asks for this item's comments with action "get_audio_comments" and the item id; the
        // loading view is hidden whatever the result.
        j.a(this).b(getString(R.string.base_url) + "action.php")
                .b("action", "get_audio_comments")
                .b("id", audio.getId())
                .a().a(new f<String>() {
            @Override
            public void a(Exception e, String s) {
                activityHelper.hideLoading();
                // A null reply or "NO_COMMENTS" leaves the list empty. Any other reply must be a
                // JSON array of objects with the keys userdp, username, comment and id.
                if (s != null && !s.equals("NO_COMMENTS")) {
                    try {
                        JSONArray jsonArray = new JSONArray(s);
                        for (int i=0; i<jsonArray.length(); i++){
                            String userDp = jsonArray.getJSONObject(i).getString("userdp");
                            String username = jsonArray.getJSONObject(i).getString("username");
                            String comment = jsonArray.getJSONObject(i).getString("comment");
                            String commentId = jsonArray.getJSONObject(i).getString("id");
                            comments.add(new Comment(userDp , username , comment , commentId));
                            commentsAdapter.notifyDataSetChanged();
                        }
                        // Runs once, after every row has been added.
                        HomeHeaderHelper.LayoutUtils.setListViewHeight(commentsList);
                    } catch (JSONException e1) {
                        // If the JSON is malformed partway through, the rows parsed before the
                        // error stay in the list.
                        e1.printStackTrace();
                    }
                }
            }
        });
        // Resetting the flag and icon on completion means the next tap goes down the start()
        // branch of togglePlayback, which replays the finished track from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playToggle.setImageResource(R.drawable.ic_play);
                playing = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The player is stopped only when it is actually playing; the release happens later, in
        // onDestroy.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources; mediaPlayer must not be used after this.
        mediaPlayer.release();
        super.onDestroy();
    }

    void shareAudio(File file, boolean whatsapp) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        if (whatsapp) sendIntent.setPackage("com.whatsapp");
        // The authority string must match the FileProvider declared for the app, and the
        // read-grant flag lets the receiving app open the content URI.
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.niz.stickers1.fileprovider", file));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, "Choose app"));
    }

    /**
     * Sends a like for audioId along with the user's uid. On success it shows the returned text as
     * the like count and adds the id to the stored list. hideView is the button to hide once any
     * reply arrives.
     */
    void likeAudio(final String audioId, final ImageView hideView) {
        j.a(this).b(getString(R.string.base_url) + "action.php")
                .b("action", "like_audio")
                .b("id", audioId)
                .b("uid", activityHelper.getUid())
                .a().a(new f<String>() {
            @Override
            public void a(Exception e, String s) {
                // With a null reply nothing changes and the button stays visible. Any non-null
                // reply hides it, but an "ERROR" reply returns before the id is stored.
                if (s != null) {
                    hideView.setVisibility(View.GONE);
                    if (!s.equals("ERROR")) {
                        likesText.setText(s + " - " + audio.getCommentCount());
                    } else return;
                    SharedPreferences.Editor editor;
                    // The stored value grows one id at a time. The first like of id 12 stores
                    // "12,". A later like of id 34 builds "12," + " 34," + "," = "12, 34,,", which
                    // isLiked still splits into 12 and 34.
                    String likes = getSharedPreferences("PREFS", MODE_PRIVATE).getString("AUD_LIKES", null);
                    if (likes == null) {
                        editor = getSharedPreferences("PREFS", MODE_PRIVATE)
                                .edit().putString("AUD_LIKES", audioId + ",");
                    } else {
                        String preference = likes + " " + audioId + ",";
                        editor = getSharedPreferences("PREFS", MODE_PRIVATE)
                                .edit().putString("AUD_LIKES", preference + ",");
                    }
                    editor.apply();
                }
            }
        });
    }

    /**
     * Only checks that the file exists and never creates the folder. The path must match the one
     * getAudioFile builds.
     */
    boolean isDownloaded(String audioId) {
        return new File(Environment.getExternalStorageDirectory() + "/Uvvo/Audio/" + audioId + ".mp3").exists();
    }

    /**
     * Creates the folder first so the fetched file can be written into it, then returns <external
     * storage>/Uvvo/Audio/<id>.mp3.
     */
    File getAudioFile(String id) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Uvvo/Audio");
        dir.mkdirs();
        return new File(dir.getAbsolutePath() + "/" + id + ".mp3");
    }

    boolean isLiked(String id) {
        // liked audio ids are stored as a comma separated list
        String likes = getSharedPreferences("PREFS", MODE_PRIVATE).getString("AUD_LIKES", null);
        if (likes == null) return false;
        // The regex also swallows spaces around commas, and split drops trailing empty strings, so
        // "12, 34,," gives [12, 34] and isLiked("34") is true.
        List<String> items = Arrays.asList(likes.split("\\s*,\\s*"));
        return items.contains(id);
    }

    /**
     * Shows the comment box only when the helper reports a user name; otherwise it shows a prompt
     * that opens AccountsActivity.
     */
    void setupCommentBox() {
        commentBoxContainer = findViewById(R.id.comment_box_conainer);
        completeProfileText = findViewById(R.id.tv_complete_profile);
        commentEditText = findViewById(R.id.et_comment);
        sendButton = findViewById(R.id.but_send);
        if (activityHelper.hasUserName()) {
            commentBoxContainer.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activityHelper.hideKeyboard(sendButton);
                    final String comment = commentEditText.getText().toString();
                    // Accepts lengths from 2 to 150 characters inclusive, so "ok" is sent while
                    // "a" or a 151-character text only shows a toast.
                    if (comment.length()<2) {
                        Toast.makeText(AudioViewActivity.this, "Check your comment", Toast.LENGTH_SHORT).show();
                    } else if (comment.length()>150) {
                        Toast.makeText(AudioViewActivity.this, "Maximum comment length is 150", Toast.LENGTH_SHORT).show();
                    } else {
                        activityHelper.showLoading();
                        j.a(AudioViewActivity.this).b(getString(R.string.base_url) + "action.php")
                                .b("action", "comment_audio")
                                .b("uid", activityHelper.getUid())
                                .b("id", audio.getId())
                                .b("comment", comment)
                                .a().a(new f<String>() {
                            @Override
                            public void a(Exception e, String s) {
                                activityHelper.hideLoading();
                                // Any reply other than null or "ERROR" is taken as the new
                                // comment's id.
                                if (s==null || s.equals("ERROR")) {
                                    Toast.makeText(AudioViewActivity.this, "Error while adding comment please tray again", Toast.LENGTH_SHORT).show();
                                } else {
                                    commentEditText.setText("");
                                    // The new comment is put at the top with the user-picture
                                    // marker "dp", which CommentAdapter turns into the current
                                    // user's picture.
                                    comments.add(0, new Comment("dp", activityHelper.getUserName(), comment, s));
                                    commentsAdapter.notifyDataSetChanged();
                                    HomeHeaderHelper.LayoutUtils.setListViewHeight(commentsList);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            completeProfileText.setVisibility(View.VISIBLE);
            completeProfileText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(AudioViewActivity.this , AccountsActivity.class));
                }
            });
        }
    }

    /**
     * Prepares synchronously from the local file. An IOException is only printed, which leaves the
     * player unprepared even though the callers still set audioLoaded.
     */
    void preparePlayer() {
        try {
            mediaPlayer.setDataSource(getAudioFile(audio.getId()).getAbsolutePath());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Alternates between pause and start according to the playing flag and switches the icon to
     * match.
     */
    void togglePlayback() {
        if (playing) {
            mediaPlayer.pause();
            playToggle.setImageResource(R.drawable.ic_play);
            playing = false;
        }
        else {
            mediaPlayer.start();
            playToggle.setImageResource(R.drawable.ic_pause);
            playing = true;
        }
    }

    /**
     * Holds one comment row: the picture path or marker, the author name, the text and the id used
     * for reports.
     */
    class Comment {
        String userDp , username, comment, id;

        public Comment(String userDp , String username, String comment, String id) {
            this.userDp = userDp;
            this.username = username;
            this.comment = comment;
            this.id = id;
        }

        public String getUserDp() {
            return userDp;
        }

        public String getUsername() {
            return username;
        }

        public String getComment() {
            return comment;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Builds comment rows from the activity's shared list and attaches a report menu to each one.
     */
    class CommentAdapter extends ArrayAdapter<Comment> {

        Context context;
        ArrayList<Comment> comments;

        /**
         * The resource id passed in is 0 because getView inflates its own layout instead of
         * relying on ArrayAdapter's default text view.
         */
        public CommentAdapter(Context context, int textViewResourceId, ArrayList<Comment> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.comments = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and does not reuse convertView.
            final Comment item = comments.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.comments_list_style, null, true);
            ImageView dp = v.findViewById(R.id.iv_dp);
            String dpUrl = item.getUserDp();
            // An empty value or the text "null" loads no picture. "dp" loads the current user's
            // picture, and anything else is treated as a path after base_url.
            if (dpUrl.length() > 0 && !dpUrl.equals("null")) {
                if (dpUrl.equals("dp"))
                    j.a(context).b(activityHelper.getDisplayPicture()).b(dp);
                else j.a(context).b(context.getString(R.string.base_url) + item.getUserDp()).b(dp);
            }

            TextView username = v.findViewById(R.id.tv_username);
            username.setText(item.getUsername());
            // Rows whose author is exactly "admin" get red names.
            if (item.getUsername().equals("admin"))
                username.setTextColor(Color.RED);
            TextView comment = v.findViewById(R.id.tv_comment);
            comment.setText(item.getComment());
            ImageView optButton = v.findViewById(R.id.iv_opt);
            // Each row gets its own popup menu, which is shown when its option icon is tapped.
            final PopupMenu menu = new PopupMenu(context , optButton);
            menu.getMenuInflater().inflate(R.menu.comment_opt, menu.getMenu());
            optButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.show();
                }
            });
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Report sends the comment's id, text, author and the reporter's uid, then
                    // shows any non-null reply as a toast. Other menu items return false and are
                    // left unhandled.
                    if (menuItem.getItemId() == R.id.opt_report) {
                        activityHelper.showLoading();
                        j.a(context).b(getString(R.string.base_url) + "action.php")
                                .b("action", "report_comment")
                                .b("id", item.getId())
                                .b("comment", item.getComment())
                                .b("c_user", item.getUsername())
                                .b("uid", activityHelper.getUid())
                                .a().a(new f<String>() {
                            @Override
                            public void a(Exception e, String s) {
                                activityHelper.hideLoading();
                                if (s!=null)
                                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return true;
                    } else return false;
                }
            });
            return v;
        }
    }

}
