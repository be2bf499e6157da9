// Stand-in for the LitePal library's org.litepal.LitePal (LitePal is not on the class path here).
// Only the calls the app makes, done on Android's SQLite through org.litepal.crud.DataHandler: one
// table per model class, created on first use; values always go in as SQL parameters.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.DataHandler;
import org.litepal.crud.LitePalSupport;
import org.litepal.crud.async.FindMultiExecutor;

import java.util.Collection;

public class LitePal {

    // 由 LitePalApplication 调用；再次调用（新的 Application）时重新打开数据库
    public static void initialize(Context context) {
        DataHandler.open(context);
    }

    public static FluentQuery select(String... columns) {
        return new FluentQuery().select(columns);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    // 后台线程查询全部行，结果在主线程回调
    public static <T> FindMultiExecutor<T> findAllAsync(Class<T> modelClass) {
        return new FindMultiExecutor<>(modelClass);
    }

    // conditions[0] 为 where 子句（"col = ?"），其余为参数；返回删除的行数
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = DataHandler.getDatabase(modelClass);
        return db.delete(DataHandler.tableName(modelClass),
                DataHandler.whereClause(conditions), DataHandler.whereArgs(conditions));
    }

    // 在一个事务中逐个 save，每个模型都得到自己的 id
    public static <T extends LitePalSupport> boolean saveAll(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = DataHandler.getDatabase(collection.iterator().next().getClass());
        db.beginTransaction();
        try {
            for (T model : collection) {
                if (!model.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
