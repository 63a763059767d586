/*
 * Stand-in for the obfuscated HTTP library the app was built on (not available): a request with
 * its body. With no fields it is sent as a GET, with fields as a form POST, and as a multipart
 * POST once a file part is added. Results reach the callback on the main thread.
 */
package com.a.b.b.b_2.a_2;

import android.os.Handler;
import android.os.Looper;

import com.a.a.b.f;
import com.a.b.j;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class e {
    final String url;
    private final List<String[]> fields = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();

    e(String url) {
        this.url = url;
    }

    /** Adds a form field. */
    public e b(String name, String value) {
        fields.add(new String[]{name, value});
        return this;
    }

    /** Adds a file part; the body becomes multipart. */
    public e b(String name, String contentType, File file) {
        files.add(new Object[]{name, contentType, file});
        return this;
    }

    /** Sends the request; the future gives the response body as text. */
    public Future<String> a() {
        return new Future<>(this, ResponseBody::string);
    }

    RequestBody body() {
        if (files.isEmpty()) {
            if (fields.isEmpty()) return null;
            FormBody.Builder form = new FormBody.Builder();
            for (String[] field : fields) form.add(field[0], field[1]);
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] field : fields) multipart.addFormDataPart(field[0], field[1]);
        for (Object[] part : files) {
            File file = (File) part[2];
            multipart.addFormDataPart((String) part[0], file.getName(),
                    RequestBody.create(MediaType.parse((String) part[1]), file));
        }
        return multipart.build();
    }

    interface Reader<T> {
        T read(ResponseBody body) throws IOException;
    }

    public static class Future<T> {
        private final e request;
        private final Reader<T> reader;

        Future(e request, Reader<T> reader) {
            this.request = request;
            this.reader = reader;
        }

        /** Runs the request and hands (null, result) or (error, null) to the callback. */
        public void a(final f<T> callback) {
            Request built;
            try {
                RequestBody body = request.body();
                built = new Request.Builder().url(request.url).method(body == null ? "GET" : "POST", body).build();
            } catch (RuntimeException ex) {
                deliver(callback, new IOException(ex), null);
                return;
            }
            j.CLIENT.newCall(built).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    deliver(callback, ex, null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        deliver(callback, null, reader.read(body));
                    } catch (IOException ex) {
                        deliver(callback, ex, null);
                    }
                }
            });
        }

        private void deliver(final f<T> callback, final Exception ex, final T result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.a(ex, result);
                }
            });
        }
    }
}
