/*
 * Runs HTTP requests on a shared thread pool and posts each outcome to the main looper.
 * requestAsync hands the work to EXECUTOR; request encodes the parameters and sends them as a form
 * body for POST or in the query string otherwise. It then turns any non-2xx status into an
 * IOException. The body is read as UTF-8, and either the text or a PicoException with the error
 * message is delivered to the listener on the main thread.
 */
package com.cyvarel.loginpaysdk.net;

import android.content.Context;
import android.os.Handler;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a request off the main thread and hands its reply to the listener on the main thread.
 */
public class AsyncPicoRunner {
    private static final String TAG = "AsyncPicoRunner";
    private static final int TIMEOUT_MS = 15000;
    /**
     * A static cached pool shared by every runner: each request gets an idle thread or a new one,
     * so requests run concurrently, not in order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mMainHandler;

    public AsyncPicoRunner(Context context) {
        // The handler is bound to the context's main looper, which is what puts listener calls on
        // the main thread.
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * @param method "POST" sends the parameters as a form body, "GET" as the query string
     */
    public void requestAsync(final String url, final PicoParameters params, final String method,
                             final RequestListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = request(url, params, method);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null listener is allowed; the reply is then dropped.
                            if (listener != null) {
                                listener.onComplete(response);
                            }
                        }
                    });
                } catch (final IOException e) {
                    LogUtils.w(TAG, "request failed: " + url + ", " + e);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onException(new PicoException(e.getMessage()));
                            }
                        }
                    });
                }
            }
        });
    }

    private static String request(String url, PicoParameters params, String method) throws IOException {
        // Null parameters send nothing, for both GET and POST.
        String query = params == null ? "" : params.encodeUrl();
        boolean post = "POST".equalsIgnoreCase(method);
        if (!post && query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any method other than POST, in any letter case, is sent as GET.
            connection.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body length is known in advance, so it is sent with a fixed Content-Length
                // rather than chunked.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // The message, such as "HTTP 401 from <url>", is what the listener receives as the
                // PicoException text.
                throw new IOException("HTTP " + status + " from " + url);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
