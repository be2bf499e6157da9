// Part of the LitePal stand-in (see org.litepal.LitePal; the LitePal library is not on the class
// path here): the SQLite work behind it. One table per model class, named by the class's simple
// name in lower case, with an "id" INTEGER PRIMARY KEY AUTOINCREMENT column and one column per
// stored field (non-static, non-transient fields of type int/long/short/byte/boolean, float/double
// or String, up to LitePalSupport; other types are not stored). @Column's unique and defaultValue
// become UNIQUE and DEFAULT. Tables are created on first use.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataHandler {
    private static final String TAG = "LitePal";
    private static final String DB_NAME = "litepal.db";

    private static DbHelper sHelper;
    private static final Set<Class<?>> sTables = new HashSet<>();

    /** Opens the database of this application (again, for a new Application). */
    public static synchronized void open(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHelper = new DbHelper(app);
        synchronized (sTables) {
            sTables.clear();
        }
    }

    /** Posts a callback to the main thread (async finds). */
    public static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    public static boolean isIdField(Field field) {
        return "id".equalsIgnoreCase(field.getName());
    }

    /** Stored fields of a model: non-static, non-transient fields of a supported type, up to LitePalSupport. */
    public static List<Field> storedFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /** The open database, with the model's table created if it is not there yet. */
    public static SQLiteDatabase getDatabase(Class<?> modelClass) {
        DbHelper helper;
        synchronized (DataHandler.class) {
            if (sHelper == null) {
                throw new IllegalStateException("LitePal is not initialized (LitePalApplication or LitePal.initialize)");
            }
            helper = sHelper;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        synchronized (sTables) {
            if (!sTables.contains(modelClass)) {
                db.execSQL(createTableSql(modelClass));
                sTables.add(modelClass);
            }
        }
        return db;
    }

    /** A new, empty model (no-arg constructor); its field values are the model's defaults. */
    public static <T> T newModel(Class<T> modelClass) {
        try {
            Constructor<T> ctor = modelClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("LitePal: " + modelClass.getName() + " needs a no-arg constructor", e);
        }
    }

    /** Puts a field's value into the row values; null objects are left out. */
    public static void putValue(ContentValues values, Field field, Object model) {
        Object v;
        try {
            v = field.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String name = field.getName();
        if (v == null) {
            return;
        }
        if (v instanceof Boolean) {
            values.put(name, (Boolean) v ? 1 : 0);
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            values.put(name, ((Number) v).intValue());
        } else if (v instanceof Long) {
            values.put(name, (Long) v);
        } else if (v instanceof Float) {
            values.put(name, (Float) v);
        } else if (v instanceof Double) {
            values.put(name, (Double) v);
        } else {
            values.put(name, String.valueOf(v));
        }
    }

    /** Reads rows into new models; only the columns present in the cursor are filled. */
    public static <T> List<T> readRows(Class<T> modelClass, Cursor cursor) {
        List<T> list = new ArrayList<>();
        List<Field> fields = storedFields(modelClass);
        try {
            while (cursor.moveToNext()) {
                T model = newModel(modelClass);
                for (Field f : fields) {
                    int idx = cursor.getColumnIndex(isIdField(f) ? "id" : f.getName());
                    if (idx < 0 || cursor.isNull(idx)) {
                        continue;
                    }
                    setField(model, f, cursor, idx);
                }
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    public static String[] whereArgs(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static void setField(Object model, Field f, Cursor c, int idx) {
        Class<?> t = f.getType();
        try {
            if (t == int.class || t == Integer.class) {
                f.set(model, c.getInt(idx));
            } else if (t == long.class || t == Long.class) {
                f.set(model, c.getLong(idx));
            } else if (t == short.class || t == Short.class) {
                f.set(model, c.getShort(idx));
            } else if (t == byte.class || t == Byte.class) {
                f.set(model, (byte) c.getInt(idx));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(model, c.getInt(idx) != 0);
            } else if (t == float.class || t == Float.class) {
                f.set(model, c.getFloat(idx));
            } else if (t == double.class || t == Double.class) {
                f.set(model, c.getDouble(idx));
            } else if (t == String.class) {
                f.set(model, c.getString(idx));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return null;
    }

    private static String createTableSql(Class<?> modelClass) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : storedFields(modelClass)) {
            if (isIdField(f)) {
                continue;
            }
            String type = sqlType(f.getType());
            sb.append(", ").append(f.getName()).append(' ').append(type);
            Column col = f.getAnnotation(Column.class);
            if (col != null) {
                if (col.unique()) {
                    sb.append(" UNIQUE");
                }
                if (!col.defaultValue().isEmpty()) {
                    // DDL takes no parameters: the annotation's constant is written as a literal
                    String dv = col.defaultValue();
                    sb.append(" DEFAULT ").append("TEXT".equals(type) ? DatabaseUtils.sqlEscapeString(dv) : numberLiteral(dv));
                }
            }
        }
        sb.append(')');
        Log.d(TAG, sb.toString());
        return sb.toString();
    }

    private static String numberLiteral(String dv) {
        try {
            return String.valueOf(Double.parseDouble(dv));
        } catch (NumberFormatException e) {
            return DatabaseUtils.sqlEscapeString(dv);
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 表在第一次使用时创建
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
