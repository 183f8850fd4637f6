// Stand-in for xUtils 2's DbUtils (not served by any registry): a small ORM over android.database.sqlite.
// Each entity class maps to the table named after the class with dots replaced by underscores
// (com_mirivik_contractor_model_ImageModel ...), created on the first save. The @Id field is the
// key (int/long: INTEGER PRIMARY KEY AUTOINCREMENT, written back on saveBindingId; String: TEXT
// PRIMARY KEY set by the caller); every other non-static, non-@Transient String/int/long/boolean/
// double/float field is a column named by @Column (field name otherwise). Values are bound as
// parameters. Reads of a class whose table does not exist give null (count gives 0); updates and
// deletes on it do nothing.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
    private static HashMap<String, DbUtils> instances = new HashMap<>();
    private static HashMap<Class<?>, Table> tables = new HashMap<>();

    private SQLiteDatabase database;

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * One instance per database file, opened in the app's database dir. When the stored version
     * differs from dbVersion and is not 0 (a fresh file), the listener upgrades first; then
     * dbVersion is stored.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener dbUpgradeListener) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils dao = instances.get(path);
        if (dao == null) {
            dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            instances.put(path, dao);
        }
        int oldVersion = dao.database.getVersion();
        if (oldVersion != dbVersion) {
            // When the versions differ and no listener is given, this stub only stores the new
            // version, whereas xUtils 2 drops every table in that case.
            if (oldVersion != 0 && dbUpgradeListener != null) {
                dbUpgradeListener.onUpgrade(dao, oldVersion, dbVersion);
            }
            dao.database.setVersion(dbVersion);
        }
        return dao;
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        try {
            database.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Table table = Table.get(selector.getEntityType());
        if (!tableExists(table)) {
            return null;
        }
        return (List<T>) query(selector.toSqlInfo(table.name, "*"), table::read);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        Table table = Table.get(selector.getEntityType());
        if (!tableExists(table)) {
            return null;
        }
        SqlInfo sqlInfo = selector.toSqlInfo(table.name, "*");
        return (T) first(query(new SqlInfo(sqlInfo.getSql() + " LIMIT 1", sqlInfo.getBindArgs()), table::read));
    }

    @SuppressWarnings("unchecked")
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        Table table = Table.get(entityType);
        if (!tableExists(table)) {
            return null;
        }
        return (T) first(query(new SqlInfo("SELECT * FROM " + table.name + " WHERE " + table.idColumn + " = ? LIMIT 1", idValue), table::read));
    }

    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        return query(sqlInfo, DbUtils::readDbModel);
    }

    public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
        return first(query(sqlInfo, DbUtils::readDbModel));
    }

    public long count(Selector selector) throws DbException {
        Table table = Table.get(selector.getEntityType());
        if (!tableExists(table)) {
            return 0;
        }
        return query(selector.toSqlInfo(table.name, "count(" + table.idColumn + ")"), cursor -> cursor.getLong(0)).get(0);
    }

    /**
     * INSERT; an auto id is left out and not written back.
     */
    public void save(Object entity) throws DbException {
        insert(entity);
    }

    public void saveAll(List<?> entities) throws DbException {
        eachInTransaction(entities, entity -> insert(entity));
    }

    /**
     * INSERT, then an auto id field receives the new row id.
     */
    public boolean saveBindingId(Object entity) throws DbException {
        Table table = Table.get(entity.getClass());
        long rowId = insert(entity);
        if (table.autoId) {
            table.setId(entity, rowId);
        }
        // Always true here, since a failed insert throws, whereas xUtils 2 can return false when
        // it gets no row id back.
        return true;
    }

    public void saveBindingIdAll(List<?> entities) throws DbException {
        eachInTransaction(entities, entity -> saveBindingId(entity));
    }

    /**
     * Sets only the named columns (all columns when none are named) on the entity's row.
     */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        Table table = Table.get(entity.getClass());
        if (!tableExists(table)) {
            return;
        }
        Object idValue = table.getId(entity);
        if (idValue == null || (table.autoId && ((Number) idValue).longValue() == 0)) {
            throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
        }
        List<String> names = Arrays.asList(updateColumnNames);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            if (names.isEmpty() || names.contains(column.getKey())) {
                table.put(values, column.getKey(), column.getValue(), entity);
            }
        }
        try {
            database.update(table.name, values, table.idColumn + " = ?", new String[]{idValue.toString()});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        eachInTransaction(entities, entity -> update(entity, updateColumnNames));
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        Table table = Table.get(entityType);
        if (!tableExists(table)) {
            return;
        }
        execNonQuery(new SqlInfo("DELETE FROM " + table.name + " WHERE " + table.idColumn + " = ?", idValue));
    }

    public void deleteAll(List<?> entities) throws DbException {
        eachInTransaction(entities, entity -> deleteById(entity.getClass(), Table.get(entity.getClass()).getId(entity)));
    }

    public void dropTable(Class<?> entityType) throws DbException {
        execNonQuery("DROP TABLE IF EXISTS " + Table.get(entityType).name);
    }

    private long insert(Object entity) throws DbException {
        Table table = Table.get(entity.getClass());
        execNonQuery(table.createSql);
        ContentValues values = new ContentValues();
        if (!table.autoId) {
            table.put(values, table.idColumn, table.id, entity);
        }
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            table.put(values, column.getKey(), column.getValue(), entity);
        }
        try {
            return database.insertOrThrow(table.name, null, values);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private interface EntityAction {
        void run(Object entity) throws DbException;
    }

    /**
     * Runs the action on each entity in one transaction: all or nothing. A null or empty list does nothing.
     */
    private void eachInTransaction(List<?> entities, EntityAction action) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Every batch runs in a transaction here, whereas xUtils 2 uses one only after
        // configAllowTransaction(true), so there earlier rows stay when a later one fails.
        beginTransaction();
        try {
            for (Object entity : entities) {
                action.run(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void beginTransaction() throws DbException {
        try {
            database.beginTransaction();
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private boolean tableExists(Table table) throws DbException {
        SqlInfo sqlInfo = new SqlInfo("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table.name);
        return query(sqlInfo, cursor -> cursor.getInt(0)).get(0) > 0;
    }

    private interface RowReader<R> {
        R read(Cursor cursor) throws DbException;
    }

    /**
     * Every row of the query read by reader. SQLite may report errors only when the cursor is first
     * moved, so those are wrapped here too.
     */
    private <R> List<R> query(SqlInfo sqlInfo, RowReader<R> reader) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrArray());
            List<R> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                rows.add(reader.read(cursor));
            }
            return rows;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static <R> R first(List<R> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every value is kept as text; REAL values go through getDouble so no digits are lost.
     */
    private static DbModel readDbModel(Cursor cursor) {
        DbModel model = new DbModel();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String value = cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                    ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i);
            model.add(cursor.getColumnName(i), value);
        }
        return model;
    }

    /**
     * The mapping of one entity class: table name, key and columns.
     */
    private static class Table {
        Class<?> entityType;
        String name;
        Field id;
        String idColumn;
        boolean autoId;
        // column name -> field, without the key
        LinkedHashMap<String, Field> columns = new LinkedHashMap<>();
        String createSql;

        static synchronized Table get(Class<?> entityType) throws DbException {
            Table table = tables.get(entityType);
            if (table == null) {
                table = new Table(entityType);
                tables.put(entityType, table);
            }
            return table;
        }

        private Table(Class<?> entityType) throws DbException {
            this.entityType = entityType;
            name = entityType.getName().replace('.', '_');
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            // Only the class's own declared fields are mapped here, whereas xUtils 2 also maps
            // fields inherited from superclasses.
            for (Field field : entityType.getDeclaredFields()) {
                String type = sqlType(field.getType());
                // Fields of other types, such as boxed numbers, Date or byte[], are skipped
                // silently here, whereas xUtils 2 stores them through its column converters.
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class) || type == null) {
                    continue;
                }
                field.setAccessible(true);
                Id idAnnotation = field.getAnnotation(Id.class);
                Column column = field.getAnnotation(Column.class);
                if (idAnnotation != null) {
                    id = field;
                    idColumn = idAnnotation.column().isEmpty() ? field.getName() : idAnnotation.column();
                    autoId = !"TEXT".equals(type);
                    sql.append(idColumn).append(autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
                } else {
                    columns.put(column == null || column.column().isEmpty() ? field.getName() : column.column(), field);
                }
            }
            // Throws when no field has @Id, whereas xUtils 2 also takes a field named id or _id as
            // the key.
            if (id == null) {
                throw new DbException(entityType + " has no @Id field");
            }
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                sql.append(", ").append(column.getKey()).append(' ').append(sqlType(column.getValue().getType()));
            }
            createSql = sql.append(")").toString();
        }

        private static String sqlType(Class<?> type) {
            if (type == String.class) {
                return "TEXT";
            } else if (type == int.class || type == long.class || type == boolean.class) {
                return "INTEGER";
            } else if (type == double.class || type == float.class) {
                return "REAL";
            }
            return null;
        }

        Object getId(Object entity) throws DbException {
            try {
                return id.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setId(Object entity, long rowId) throws DbException {
            try {
                if (id.getType() == int.class) {
                    id.setInt(entity, (int) rowId);
                } else {
                    id.setLong(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        // booleans are stored as 1/0
        void put(ContentValues values, String column, Field field, Object entity) throws DbException {
            Object value;
            try {
                value = field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, ((Number) value).longValue());
            }
        }

        /**
         * A new instance with the key and each column present in the row set; NULL leaves the
         * field as it is.
         */
        Object read(Cursor cursor) throws DbException {
            try {
                Object entity = entityType.getDeclaredConstructor().newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    Field field = columnName.equals(idColumn) ? id : columns.get(columnName);
                    if (field == null || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(entity, cursor.getString(i));
                    } else if (type == int.class) {
                        field.setInt(entity, cursor.getInt(i));
                    } else if (type == long.class) {
                        field.setLong(entity, cursor.getLong(i));
                    } else if (type == boolean.class) {
                        field.setBoolean(entity, cursor.getInt(i) == 1);
                    } else if (type == double.class) {
                        field.setDouble(entity, cursor.getDouble(i));
                    } else {
                        field.setFloat(entity, cursor.getFloat(i));
                    }
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }
    }
}
