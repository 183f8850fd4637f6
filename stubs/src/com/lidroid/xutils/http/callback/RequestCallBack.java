// Stand-in for xUtils 2's RequestCallBack (not served by any registry): request callbacks, all
// called on the main thread, in the order onStart, onLoading*, then onSuccess or onFailure.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /**
     * xUtils' RequestCallBack also declares onCancelled(); this stub has no such method.
     */
    public void onStart() {
    }

    /**
     * Upload progress of a multipart body: about once a second and once at the end.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /**
     * msg is the reason phrase for a reply with an error status, or the cause's toString() when no
     * reply came (error code 0).
     */
    public abstract void onFailure(HttpException error, String msg);
}
