// Stand-in for the LitePal library's org.litepal.crud.async.FindMultiExecutor: runs the find on a
// background thread and calls the listener on the main thread.
package org.litepal.crud.async;

import org.litepal.crud.DataHandler;
import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;

public class FindMultiExecutor<T> {
    private final Class<T> modelClass;

    public FindMultiExecutor(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    public void listen(final FindMultiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<T> list = DataHandler.readRows(modelClass,
                        DataHandler.getDatabase(modelClass).query(DataHandler.tableName(modelClass),
                                null, null, null, null, null, "id"));
                DataHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinish(list);
                        }
                    }
                });
            }
        }, "LitePal-findAllAsync").start();
    }
}
