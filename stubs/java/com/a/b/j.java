/*
 * Stand-in for the obfuscated HTTP library the app was built on (not available): the entry point.
 * j.a(context).b(url) starts a request; the work is handed on to OkHttp.
 */
package com.a.b;

import android.content.Context;

import com.a.b.b.b_2.a_2.a_3;

import okhttp3.OkHttpClient;

public class j {
    public static final OkHttpClient CLIENT = new OkHttpClient();

    public static j a(Context context) {
        return new j();
    }

    public a_3 b(String url) {
        return new a_3(url);
    }
}
