// Stand-in for the LitePal library's org.litepal.crud.callback.FindMultiCallback (LitePal 2.0 form:
// a plain interface with a generic method).
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback {
    // called on the main thread with the rows found
    <T> void onFinish(List<T> t);
}
