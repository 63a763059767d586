/*
 * Plays a looping-style background track with a bouncing label and lets the user mute it and send
 * one text message. The mute toggle pauses and resumes the same player, and onPause and onDestroy
 * stop and release it. The message goes out with the same action string as a comment report, with
 * a fixed id and user tag.
 */
package com.example.samplestickerapp.niz.main;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.a.a.b.f;
import com.a.b.j;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.niz.stickers1.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChayakkadaActivity extends AppCompatActivity {

    MediaPlayer bgmPlayer;
    CircleImageView audioToggle;
    ImageView chayakkadaLabel , sendButton;
    EditText commentEditText;
    boolean muted = false;

    /**
     * Hides the soft keyboard using the window token of the view passed in.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns the stored user id, or the literal text "null" when none is saved.
     */
    public String getUid() {
        return getSharedPreferences("PREFS" , MODE_PRIVATE).getString("UID","null");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chayakkada);
        // The ads SDK is initialised with the app id before the banner request is built and
        // loaded.
        MobileAds.initialize(this,
                getString(R.string.app_id));
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        audioToggle = findViewById(R.id.iv_audioToggle);
        chayakkadaLabel = findViewById(R.id.iv_chayakkada_label);
        sendButton = findViewById(R.id.but_send);
        commentEditText = findViewById(R.id.et_comment);
        // Bounces the label 150 times, each run lasting 1000 ms after a 500 ms delay.
        YoYo.with(Techniques.Bounce).repeat(150).delay(500).duration(1000).playOn(chayakkadaLabel);
        // The track starts as soon as the screen is created, and the muted flag starts out false
        // to match.
        bgmPlayer = MediaPlayer.create(this, R.raw.chayakkada_bgm);
        bgmPlayer.start();
        audioToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!muted) {
                    // Paused rather than stopped, so that start() can resume it.
                    bgmPlayer.pause();
                    audioToggle.setImageResource(R.drawable.ic_audio_off);
                    muted = true;
                } else {
                    bgmPlayer.start();
                    audioToggle.setImageResource(R.drawable.ic_audio_on);
                    muted = false;
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard(sendButton);
                String comment = commentEditText.getText().toString();
                // Only an empty message is rejected; this screen sets no upper length limit.
                if (comment.length()==0) Toast.makeText(ChayakkadaActivity.this, "Please type something and press send", Toast.LENGTH_SHORT).show();
                else {
                    // Sends the message with the "report_comment" action, the fixed id "XX" and
                    // the user tag "CHAYAKKADA".
                    j.a(ChayakkadaActivity.this).b(getString(R.string.base_url) + "action.php")
                            .b("action", "report_comment")
                            .b("id", "XX")
                            .b("comment", comment)
                            .b("c_user", "CHAYAKKADA")
                            .b("uid", getUid())
                            .a().a(new f<String>() {
                        @Override
                        public void a(Exception e, String s) {
                            // Any non-null reply hides the comment box and its label, so only one
                            // message can be sent per visit. A null reply keeps them visible so
                            // the user can try again.
                            if (s!=null) {
                                findViewById(R.id.comment_box_conainer).setVisibility(View.GONE);
                                findViewById(R.id.tv_label).setVisibility(View.GONE);
                                Toast.makeText(ChayakkadaActivity.this, "Thank your for your comment..", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ChayakkadaActivity.this, "Error while sending your comment please try again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Stops the player when the screen leaves the foreground.
        if (bgmPlayer.isPlaying()) {
            bgmPlayer.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the player, which must not be used after this.
        bgmPlayer.release();
        super.onDestroy();
    }
}
