// Stand-in for xUtils 2's ResponseInfo (not served by any registry): the result of a successful request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    // the reply body as text
    public T result;

    /**
     * xUtils' ResponseInfo also carries the status code and headers; this stub keeps only the
     * result.
     */
    ResponseInfo(T result) {
        this.result = result;
    }
}
