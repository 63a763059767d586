/*
 * Shows the about screen, with a web view that loads about.php appended to the base_url string
 * resource; the helper is created after the layout is set.
 */
package com.example.samplestickerapp.niz.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.niz.stickers1.R;

public class AboutUsActivity extends AppCompatActivity{

    HomeHeaderHelper userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        userSession = new HomeHeaderHelper(this);
        WebView aboutPage = findViewById(R.id.webview);
        aboutPage.loadUrl(getString(R.string.base_url) + "about.php");
    }
}
