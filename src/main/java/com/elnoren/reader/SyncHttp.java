package com.elnoren.reader;

import android.content.Context;
import android.os.Handler;

import com.elnoren.reader.http.CookieHandler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the note and bookmark server, off the main thread and one at a time, with CReader's
 * user agent and the host's cookies. The server's address is the system property
 * elnoren.sync.url, else the string resource lib_reader_sync_url.
 */
class SyncHttp {
    /**
     * Everything runs on one thread, so uploads and syncs finish in the order they were queued and
     * never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    interface Merge<T> {
        /**
         * Stores a mark changed on the server.
         */
        void save(T mark);

        void setSyncTime(long time);
    }

    private static String url(Context context, String kind, String action, String userId) throws IOException {
        // The system property wins over the resource. kind and action become path segments and
        // userId is URL-encoded, for example base/notes/sync?userId=a%40b for "a@b". A null userId
        // throws.
        return System.getProperty("elnoren.sync.url", context.getString(R.string.lib_reader_sync_url))
                + "/" + kind + "/" + action + "?userId=" + URLEncoder.encode(userId, "UTF-8");
    }

    private static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five seconds to connect and five seconds per read, so a stalled server frees the single
        // worker thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (CReader.get().getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", CReader.get().getUserAgent());
        }
        CookieHandler cookies = CReader.get().getCookieHandler();
        // The host supplies cookies for this url. With no handler or no cookie, none is sent.
        String cookie = cookies == null ? null : cookies.getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try {
            if (body != null) {
                // Only a request with a body is a POST: writing to the output stream turns the
                // default GET into a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Any status other than 200 fails, other 2xx codes included, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toString("UTF-8");
        } finally {
            // The connection is disconnected even when writing or the status check throws.
            connection.disconnect();
        }
    }

    /**
     * Uploads the mark; when it is no deletion, reports it to the handler with arg1 0. A failed
     * request leaves the mark as it is.
     */
    static void upload(final Context context, final String kind, final String userId, final Object mark,
                       final boolean deletion, final Handler handler) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server's reply is ignored; only a non-200 status or an exception counts
                    // as failure.
                    request(url(context, kind, "upload", userId), new Gson().toJson(mark));
                    if (!deletion) {
                        // what 0, arg1 0, obj being the uploaded mark itself.
                        handler.sendMessage(handler.obtainMessage(0, 0, 0, mark));
                    }
                } catch (Exception e) {
                    // Failures are only logged, and the handler hears nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Merges the book's marks changed on the server since syncTime ("" for all), keeps the
     * server's new sync time, and reports to the handler with arg1 3 and the given mark.
     */
    static <T> void sync(final Context context, final String kind, final String syncTime, final String bookId,
                         final Class<T> type, final Merge<T> merge, final T report, final Handler handler) {
        // The user id is read on the calling thread when the sync is queued, not when it runs.
        final String userId = CReader.get().getUserPuid();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // bookId is URL-encoded but since is appended as given. The reply must be an
                    // object with a "list" array and a numeric "time"; anything else throws.
                    JsonObject answer = JsonParser.parseString(request(url(context, kind, "sync", userId)
                            + "&bookId=" + URLEncoder.encode(bookId, "UTF-8") + "&since=" + syncTime, null)).getAsJsonObject();
                    Gson gson = new Gson();
                    for (JsonElement mark : answer.getAsJsonArray("list")) {
                        merge.save(gson.fromJson(mark, type));
                    }
                    // The time is stored only after every mark has been saved, so a failure midway
                    // leaves the old time and the next sync asks again.
                    merge.setSyncTime(answer.get("time").getAsLong());
                    // what 0, arg1 3, obj being the given report object.
                    handler.sendMessage(handler.obtainMessage(0, 3, 0, report));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
