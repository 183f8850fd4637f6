// Stand-in for xUtils 2's DbModel (not served by any registry): one raw query row, values kept as
// text under their result column names.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

public class DbModel {
    private HashMap<String, String> dataMap = new HashMap<>();

    public void add(String columnName, String value) {
        dataMap.put(columnName, value);
    }

    public String getString(String columnName) {
        return dataMap.get(columnName);
    }

    public int getInt(String columnName) {
        return Integer.valueOf(dataMap.get(columnName));
    }

    public double getDouble(String columnName) {
        return Double.valueOf(dataMap.get(columnName));
    }

    // "1" is true; "0" and a missing value are false.
    public boolean getBoolean(String columnName) {
        return "1".equals(dataMap.get(columnName));
    }
}
