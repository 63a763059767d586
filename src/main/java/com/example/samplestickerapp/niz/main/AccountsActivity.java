/*
 * Runs the account screen where a user sets a username and changes their profile picture. onCreate
 * binds the views, shows the stored username or opens the username form, and downloads any stored
 * display picture into the cache. Tapping the avatar starts a picker with request code 1.
 * onActivityResult then hands the picked image to UCrop, and when UCrop returns under REQUEST_CROP
 * it shows and uploads the cropped file. Every network step shows the helper's loading state first
 * and hides it at the top of its callback, and server replies are matched against fixed strings to
 * pick a message.
 */
package com.example.samplestickerapp.niz.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.f;
import com.a.b.j;
import com.niz.stickers1.R;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class AccountsActivity extends AppCompatActivity {

    HomeHeaderHelper userSession;

    CircleImageView avatarView;
    TextView usernameView;
    EditText usernameInput;
    Button submitButton;
    LinearLayout setUsernameContainer;

    /**
     * Only onCreate calls this, and only when no username is stored, so otherwise the submit
     * button has no listener.
     */
    void setupSubmitButton() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userSession.hideKeyboard(submitButton);
                String uname = usernameInput.getText().toString();
                // Length is checked on the raw text, so spaces count: "abc" (3) is rejected,
                // "abcd" (4) and any 10-character name pass, and 11 characters are rejected.
                if(uname.length() < 4){
                    Toast.makeText(AccountsActivity.this,"Minimum 4 characters",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(uname.length() > 10){
                    Toast.makeText(AccountsActivity.this,"Maximum 10 characters",Toast.LENGTH_SHORT).show();
                    return;
                }
                userSession.showLoading();
                // post the chosen username to the server and read back the result as a string
                j.a(AccountsActivity.this)
                        .b(getString(R.string.base_url) + "user_pref.php")
                        .b("action", "set_username")
                        .b("uid", userSession.getUid())
                        .b("uname", uname)
                        .a()
                        .a(new f<String>() {
                    @Override
                    public void a(Exception e, String response) {
                        userSession.hideLoading();
                        // The exception argument is not examined; a null response alone marks a
                        // failed request.
                        if(response == null){
                            userSession.showErrorLoading();
                        }else if(response.equals("ERROR")){
                            Toast.makeText(AccountsActivity.this,"Error while setting username please try again",Toast.LENGTH_SHORT).show();
                        }else if(response.equals("DUPLICATE")){
                            Toast.makeText(AccountsActivity.this,"User with same name already found. Choose a different one",Toast.LENGTH_SHORT).show();
                        }else if(response.equals("INVALID_UNAME")){
                            Toast.makeText(AccountsActivity.this,"Invalid user name. Minimum 4 characters",Toast.LENGTH_SHORT).show();
                        }else{
                            // Any reply other than the three error strings is taken as the
                            // accepted username and stored; the form is hidden and the label is
                            // refilled from the helper.
                            userSession.saveUserName(response);
                            setUsernameContainer.setVisibility(View.GONE);
                            usernameView.setText(userSession.getUserName());
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning early keeps data.getData() and UCrop.getOutput(data) from being called on a
        // null intent.
        if(data == null){
            return;
        }
        // 1 is the request code that the avatar click listener uses for the picker.
        if(requestCode == 1){
            // crop the picked image to a 200x200 square
            Uri sourceUri = data.getData();
            // The crop always writes to this same cache file, so each crop replaces the last; it
            // is separate from dp.jpg, which holds the downloaded picture.
            File file = new File(getCacheDir(), "temp_dp.jpg");
            Uri destinationUri = Uri.fromFile(file);
            UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(200, 200)
                    .start(AccountsActivity.this);
        }
        if(requestCode == UCrop.REQUEST_CROP){
            Uri resultUri = UCrop.getOutput(data);
            avatarView.setImageURI(resultUri);
            // The output Uri points at temp_dp.jpg from the crop step, so its path names that
            // cache file for the upload.
            File file = new File(resultUri.getPath());

            userSession.showLoading();
            // upload the cropped image as the new profile picture
            j.a(AccountsActivity.this)
                    .b(getString(R.string.base_url) + "user_pref.php")
                    .b("action","update_dp")
                    .b("uid",userSession.getUid())
                    .b("dp","images/jpeg",file)
                    .a()
                    .a(new f<String>() {
                        @Override
                        public void a(Exception e, String result) {
                            userSession.hideLoading();
                            // A null result covers a failed request, so both it and the ERROR
                            // reply show the same toast.
                            if(result == null || result.equals("ERROR")){
                                Toast.makeText(AccountsActivity.this,"Error while uploading image. Please try again",Toast.LENGTH_SHORT).show();
                            }else{
                                // The reply is treated as a path relative to base_url; a reply of
                                // images/x.jpg is saved as base_url followed by images/x.jpg.
                                userSession.saveDisplayPicture(getString(R.string.base_url) + result);
                                Toast.makeText(AccountsActivity.this,"Profile picture updated",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        userSession = new HomeHeaderHelper(this);

        avatarView = findViewById(R.id.iv_dp);
        usernameView = findViewById(R.id.tv_username);
        setUsernameContainer = findViewById(R.id.set_user_container);
        usernameInput = findViewById(R.id.et_username);
        submitButton = findViewById(R.id.but_submit);

        // Without a stored username the form is shown and the submit listener attached; with one,
        // only the name is displayed.
        if(!userSession.hasUserName()){
            usernameView.setText("Set username");
            Toast.makeText(AccountsActivity.this,"Set your username first.",Toast.LENGTH_SHORT).show();
            setUsernameContainer.setVisibility(View.VISIBLE);
            setupSubmitButton();
        }else{
            usernameView.setText(userSession.getUserName());
        }

        // The download starts only when a picture URL is stored; otherwise the avatar keeps its
        // layout default.
        if(userSession.getDisplayPicture() != null){

            userSession.showLoading();

            // download the stored profile picture into the cache and show it
            File imgFile = new File(getCacheDir().getAbsolutePath() + "/dp.jpg");
            j.a(AccountsActivity.this)
                    .b(userSession.getDisplayPicture())
                    .b(imgFile)
                    .a(new f<File>() {
                        @Override
                        public void a(Exception e, File result) {
                            userSession.hideLoading();
                            // On failure the helper's error state is shown instead of an image.
                            if(result == null){
                                userSession.showErrorLoading();
                            }else{
                                avatarView.setImageURI(Uri.parse(result.getAbsolutePath()));
                            }
                        }
                    });
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                // setType accepts any image, while this extra narrows pickers that honor it to
                // JPEG and PNG.
                String[] mimeTypes = {"image/jpeg", "image/png"};
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
                // Request code 1 is the value onActivityResult checks before starting the crop.
                startActivityForResult(Intent.createChooser(pickIntent,"Select picture"),1);
            }
        });
    }
}
