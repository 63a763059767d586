/*
 * Builds the launcher screen. It lists the image files in the troll_pack asset folder, wraps each
 * as a Sticker in one StickerPack, and shows them in a four-column RecyclerView whose square cells
 * are sized from the screen width. The header behaviour is created as a HomeHeaderHelper. Three
 * buttons start TrollActivity with fixed extras, ChayakkadaActivity and SettingsActivity.
 */
package com.example.samplestickerapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.samplestickerapp.niz.main.ChayakkadaActivity;
import com.example.samplestickerapp.niz.main.HomeHeaderHelper;
import com.example.samplestickerapp.niz.main.SettingsActivity;
import com.example.samplestickerapp.niz.main.TrollActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.niz.stickers1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the shared header, the bundled sticker pack in a grid, and the ways to the troll
 * list, Chayakkada and Settings.
 */
public class Home extends AppCompatActivity {
    /**
     * Serves both as the asset folder listed in onCreate and as the identifier of the pack built
     * from it.
     */
    static final String PACK_IDENTIFIER = "troll_pack";
    /**
     * Sets both the grid's column count and the cell width divisor, so the two always agree;
     * HomeTest reads it too.
     */
    static final int GRID_COLUMNS = 4;

    HomeHeaderHelper headerHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco has to be ready before the grid inflates its SimpleDraweeViews.
        Fresco.initialize(this);
        setContentView(R.layout.activity_home);
        headerHelper = new HomeHeaderHelper(this);

        List<Sticker> stickers = new ArrayList<>();
        try {
            for (String fileName : getAssets().list(PACK_IDENTIFIER)) {
                stickers.add(new Sticker(fileName));
            }
        } catch (IOException e) {
            // A failed listing keeps whatever stickers were read so far, possibly none, and the
            // screen still opens.
            e.printStackTrace();
        }
        int padding = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 8;
        // Each cell gets a quarter of the screen width, for example 480 px gives 120 px, so four
        // cells exactly fill a row.
        int itemSize = getResources().getDisplayMetrics().widthPixels / GRID_COLUMNS;
        RecyclerView grid = findViewById(R.id.sticker_grid);
        grid.setLayoutManager(new GridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(new StickerGridAdapter(getLayoutInflater(), R.drawable.sticker_placeholder, itemSize, padding,
                new StickerPack(PACK_IDENTIFIER, stickers)));

        findViewById(R.id.but_troll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, TrollActivity.class);
                // All three extras are put as Strings, and HomeTest checks these exact values.
                intent.putExtra("offset", "1");
                intent.putExtra("prio", "new");
                intent.putExtra("cat", "all");
                startActivity(intent);
            }
        });
        findViewById(R.id.but_chayakkada).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Home.this, ChayakkadaActivity.class));
            }
        });
        findViewById(R.id.but_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Home.this, SettingsActivity.class));
            }
        });
    }
}
