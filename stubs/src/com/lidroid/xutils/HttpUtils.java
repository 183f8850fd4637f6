// Stand-in for xUtils 2's HttpUtils (not served by any registry): sends requests on a worker pool
// shared by every HttpUtils (as in xUtils); with a pool size of 1 they run one at a time in send order.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
    // xUtils' default size is 3; idle workers end after a second
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    // connect and read timeout, in milliseconds
    private int timeout;

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
        synchronized (EXECUTOR) {
            if (threadPoolSize > EXECUTOR.getMaximumPoolSize()) {
                EXECUTOR.setMaximumPoolSize(threadPoolSize);
                EXECUTOR.setCorePoolSize(threadPoolSize);
            } else {
                EXECUTOR.setCorePoolSize(threadPoolSize);
                EXECUTOR.setMaximumPoolSize(threadPoolSize);
            }
        }
        return this;
    }

    /**
     * Returns at once; the request waits for a free worker.
     */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        // xUtils' HttpUtils retries a failed request, three times by default; this stub sends each
        // request only once.
        HttpHandler<T> handler = new HttpHandler<>(method, url, params, timeout, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }
}
