/*
 * Stand-in for the obfuscated HTTP library the app was built on (not available): the request that
 * j.b(url) gives. Besides form fields and sending (from e), it downloads into a file or an
 * ImageView.
 */
package com.a.b.b.b_2.a_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.a.a.b.f;

import java.io.File;

import okio.BufferedSink;
import okio.Okio;

public class a_3 extends e {

    public a_3(String url) {
        super(url);
    }

    /** Downloads the url into the file; the future gives the file. */
    public Future<File> b(final File file) {
        return new Future<>(this, body -> {
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(body.source());
            }
            return file;
        });
    }

    /** Loads the url's image into the view; a failure leaves the view as it is. */
    public void b(final ImageView view) {
        new Future<Bitmap>(this, body -> BitmapFactory.decodeStream(body.byteStream())).a(new f<Bitmap>() {
            @Override
            public void a(Exception e, Bitmap bitmap) {
                if (bitmap != null) view.setImageBitmap(bitmap);
            }
        });
    }
}
