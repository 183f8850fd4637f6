// Stand-in for xUtils 2's DbException (not served by any registry): every DbUtils failure, SQLite errors wrapped.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
