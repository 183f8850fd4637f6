// Stand-in for xUtils 2's Selector (not served by any registry): builds
// "SELECT ... FROM table WHERE c1 op ? AND c2 op ? ... ORDER BY col ASC|DESC" with the values bound.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private Class<?> entityType;
    private StringBuilder where = new StringBuilder();
    private List<Object> whereArgs = new ArrayList<>();
    private String orderBy;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public Selector where(String columnName, String op, Object value) {
        appendCondition(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        appendCondition(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName) {
        orderBy = columnName + " ASC";
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy = columnName + (desc ? " DESC" : " ASC");
        return this;
    }

    /**
     * "!=" becomes "<>", a null value becomes IS NULL / IS NOT NULL, a Boolean is bound as 1/0 and
     * anything else as its toString().
     */
    private void appendCondition(String columnName, String op, Object value) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(columnName);
        if (value == null) {
            where.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        } else {
            where.append(' ').append("!=".equals(op) ? "<>" : op).append(" ?");
            // An "in" or "between" op gets a single bound argument here, the value's toString().
            // xUtils' WhereBuilder instead expands a collection or array into the IN list or the
            // two BETWEEN bounds.
            whereArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
        }
    }

    /**
     * The statement selecting columns from tableName with this selector's conditions and order.
     */
    public SqlInfo toSqlInfo(String tableName, String columns) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tableName);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return new SqlInfo(sql.toString(), whereArgs.toArray());
    }
}
