/*
 * Opens the HTTP connections for Universal Image Loader, adding extra request headers. When the
 * per-request extra object is a Map, each entry becomes one header on the connection that
 * BaseImageDownloader creates. Any other extra, or none, leaves the connection unchanged.
 */
package com.alderen.mobile.android.lib.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 图片下载器: the display options' extraForDownloader map is sent as HTTP request headers
 * (the thumbnails are behind the API's auth). Redirects come through here again, so the headers follow.
 */
public class ImageDownloader extends BaseImageDownloader {

    public ImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        // A non-Map extra, including null, is ignored.
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) extra).entrySet()) {
                // String.valueOf turns a null key or value into the text "null". A key given again
                // replaces that header's value.
                connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return connection;
    }
}
