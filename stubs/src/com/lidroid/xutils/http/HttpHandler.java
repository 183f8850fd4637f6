// Stand-in for xUtils 2's HttpHandler (not served by any registry): one request, run on a worker
// over HttpURLConnection, its callbacks posted to the main thread. cancel() aborts a running request
// or drops a queued one; no callback is delivered after it.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class HttpHandler<T> implements Runnable {
    private HttpRequest.HttpMethod method;
    private String url;
    private RequestParams params;
    private int timeout;
    private RequestCallBack<T> callback;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, int timeout, RequestCallBack<T> callback) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.timeout = timeout;
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * xUtils' HttpHandler calls the callback's onCancelled() when cancelled; this stub delivers no
     * callback at all once cancel() is called.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (cancelled) {
            return;
        }
        post(() -> callback.onStart());
        try {
            HttpURLConnection conn = open(new URL(url), method.name());
            if (params != null) {
                for (Map.Entry<String, String> header : params.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                writeBody(conn);
            }
            int code = conn.getResponseCode();
            // Like xUtils, a 301/302 is followed by a GET of its Location.
            while ((code == 301 || code == 302) && conn.getHeaderField("Location") != null) {
                URL location = new URL(conn.getURL(), conn.getHeaderField("Location"));
                conn.disconnect();
                conn = open(location, "GET");
                code = conn.getResponseCode();
            }
            if (code < 300) {
                ResponseInfo<T> responseInfo = new ResponseInfo<>((T) readBody(conn));
                post(() -> callback.onSuccess(responseInfo));
            } else {
                int status = code;
                String reason = conn.getResponseMessage();
                post(() -> callback.onFailure(new HttpException(status, reason), reason));
            }
        } catch (Exception e) {
            post(() -> callback.onFailure(new HttpException(e), e.toString()));
        } finally {
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(URL target, String requestMethod) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        connection = conn;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(requestMethod);
        return conn;
    }

    /**
     * A body entity goes as is; otherwise the fields and files go as multipart/form-data, with
     * upload progress reported while the files are written.
     */
    private void writeBody(HttpURLConnection conn) throws IOException {
        List<Object> parts = new ArrayList<>();
        if (params.bodyEntity != null) {
            String type = params.contentType;
            if (type == null && params.bodyEntity.getContentType() != null) {
                type = params.bodyEntity.getContentType().getValue();
            }
            if (type != null) {
                conn.setRequestProperty("Content-Type", type);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            params.bodyEntity.writeTo(body);
            parts.add(body.toByteArray());
        } else if (!params.bodyParams.isEmpty() || !params.fileParams.isEmpty()) {
            String boundary = UUID.randomUUID().toString().replace("-", "");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (String[] param : params.bodyParams) {
                parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0]
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + param[1] + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, RequestParams.FilePart> entry : params.fileParams.entrySet()) {
                RequestParams.FilePart part = entry.getValue();
                parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.mimeType + "\r\n\r\n").getBytes(part.charset));
                parts.add(part.file);
                parts.add("\r\n".getBytes("UTF-8"));
            }
            parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } else {
            return;
        }

        long total = 0;
        for (Object part : parts) {
            total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
        }
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode((int) total);
        OutputStream out = conn.getOutputStream();
        long current = 0;
        long lastUpdate = System.currentTimeMillis();
        byte[] buffer = new byte[8192];
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part);
                current += ((byte[]) part).length;
                continue;
            }
            try (InputStream in = new FileInputStream((File) part)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    current += count;
                    if (System.currentTimeMillis() - lastUpdate >= 1000) {
                        lastUpdate = System.currentTimeMillis();
                        postLoading(total, current);
                    }
                }
            }
        }
        out.close();
        if (params.bodyEntity == null) {
            postLoading(total, total);
        }
    }

    private void postLoading(long total, long current) {
        post(() -> callback.onLoading(total, current, true));
    }

    // the charset comes from Content-Type, UTF-8 otherwise
    private static String readBody(HttpURLConnection conn) throws IOException {
        String charset = "UTF-8";
        String type = conn.getContentType();
        if (type != null) {
            for (String param : type.split(";")) {
                param = param.trim();
                if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                    charset = param.substring(8).replace("\"", "");
                }
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        }
        return body.toString(charset);
    }

    private void post(Runnable action) {
        mainHandler.post(() -> {
            if (!cancelled) {
                action.run();
            }
        });
    }
}
