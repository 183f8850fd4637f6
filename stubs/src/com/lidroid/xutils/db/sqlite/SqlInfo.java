// Stand-in for xUtils 2's SqlInfo (not served by any registry): an SQL statement and its positional bind args.
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {
    private String sql;
    private Object[] bindArgs;

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs == null ? new Object[0] : bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getBindArgs() {
        return bindArgs;
    }

    /**
     * Queries bind their args as strings; SQLite converts them to the column's type when comparing.
     */
    public String[] getBindArgsAsStrArray() {
        String[] args = new String[bindArgs.length];
        for (int i = 0; i < bindArgs.length; i++) {
            args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
        }
        return args;
    }
}
