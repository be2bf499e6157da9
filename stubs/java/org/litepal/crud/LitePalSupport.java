// Stand-in for the LitePal library's org.litepal.crud.LitePalSupport (LitePal is not on the class
// path here): save / update / updateAll / setToDefault on the SQLite stand-in (DataHandler).
// Its own fields are transient, so Gson and the table both ignore them.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePalSupport {
    // update 时要写回默认值的字段名（小写）
    private transient Set<String> fieldsToSetToDefault = new HashSet<>();

    // 插入一行，新行 id 写回模型的 id 字段；失败（如 unique 冲突）返回 false
    public boolean save() {
        Class<?> cls = getClass();
        SQLiteDatabase db = DataHandler.getDatabase(cls);
        ContentValues values = new ContentValues();
        Field idField = null;
        for (Field f : DataHandler.storedFields(cls)) {
            if (DataHandler.isIdField(f)) {
                idField = f;
            } else {
                DataHandler.putValue(values, f, this);
            }
        }
        // A model that was already saved is inserted again as a new row, and its id field is
        // overwritten with the new row id. LitePal's save updates the existing row of a saved
        // model instead.
        long rowId = db.insert(DataHandler.tableName(cls), null, values);
        if (rowId == -1) {
            Log.e("LitePal", "save failed: " + cls.getSimpleName() + " " + values);
            return false;
        }
        if (idField != null) {
            try {
                if (idField.getType() == long.class || idField.getType() == Long.class) {
                    idField.set(this, rowId);
                } else {
                    idField.set(this, (int) rowId);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    // 按 id 更新；只写非默认值的字段和 setToDefault 指定的字段
    public int update(long id) {
        return updateRows("id = ?", new String[]{String.valueOf(id)});
    }

    // conditions[0] 为 where 子句，其余为参数；规则同 update
    public int updateAll(String... conditions) {
        return updateRows(DataHandler.whereClause(conditions), DataHandler.whereArgs(conditions));
    }

    // update/updateAll 时把该字段写成默认值
    public void setToDefault(String fieldName) {
        if (fieldsToSetToDefault == null) {
            fieldsToSetToDefault = new HashSet<>();
        }
        fieldsToSetToDefault.add(fieldName.toLowerCase());
    }

    private int updateRows(String where, String[] args) {
        Class<?> cls = getClass();
        Object empty = DataHandler.newModel(cls);
        ContentValues values = new ContentValues();
        List<Field> fields = DataHandler.storedFields(cls);
        for (Field f : fields) {
            if (DataHandler.isIdField(f)) {
                continue;
            }
            Object v;
            Object dv;
            try {
                v = f.get(this);
                dv = f.get(empty);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (fieldsToSetToDefault != null && fieldsToSetToDefault.contains(f.getName().toLowerCase())) {
                if (dv == null) {
                    values.putNull(f.getName());
                } else {
                    DataHandler.putValue(values, f, empty);
                }
            } else if (v != null && !v.equals(dv)) {
                DataHandler.putValue(values, f, this);
            }
        }
        if (values.size() == 0) {
            return 0;
        }
        return DataHandler.getDatabase(cls).update(DataHandler.tableName(cls), values, where, args);
    }
}
