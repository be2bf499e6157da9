// Stand-in for the LitePal library's org.litepal.FluentQuery: select(...).where(...).find(Class) on
// the SQLite stand-in (see org.litepal.crud.DataHandler).
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.DataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private String[] columns;
    private String[] conditions;

    FluentQuery() {
    }

    // 只读这些列（id 总是读）
    public FluentQuery select(String... columns) {
        if (columns != null && columns.length > 0) {
            List<String> list = new ArrayList<>(Arrays.asList(columns));
            if (!list.contains("id")) {
                list.add("id");
            }
            this.columns = list.toArray(new String[0]);
        }
        return this;
    }

    // conditions[0] 为 where 子句，其余为参数
    public FluentQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    // 按 id 顺序返回
    public <T> List<T> find(Class<T> modelClass) {
        // Rows always come back ordered by id in this stub; LitePal's FluentQuery sets no order
        // unless order() is called.
        Cursor cursor = DataHandler.getDatabase(modelClass).query(DataHandler.tableName(modelClass), columns,
                DataHandler.whereClause(conditions), DataHandler.whereArgs(conditions), null, null, "id");
        return DataHandler.readRows(modelClass, cursor);
    }
}
