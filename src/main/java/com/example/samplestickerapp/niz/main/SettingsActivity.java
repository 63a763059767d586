/*
 * Shows the settings layout and keeps a HomeHeaderHelper built for this screen in a field.
 */
package com.example.samplestickerapp.niz.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.niz.stickers1.R;

public class SettingsActivity extends AppCompatActivity {

    HomeHeaderHelper activityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        activityHelper = new HomeHeaderHelper(this);
    }
}
