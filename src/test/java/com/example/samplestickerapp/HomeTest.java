package com.example.samplestickerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.example.samplestickerapp.niz.main.TrollActivity;
import com.niz.stickers1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    @Test
    public void firstOpenRegistersTheUser() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> home.headerHelper.getUid().equals("1"));
        assertEquals(home.getString(R.string.welcome_malayalam), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeOpensTheTrollList() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.but_troll).performClick();
        android.content.Intent intent = lastStarted(home);
        assertEquals(TrollActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("new", intent.getStringExtra("prio"));
    }
}
