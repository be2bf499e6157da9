// Stand-in for the LitePal library's org.litepal.LitePalApplication: an Application that hands its
// context to the SQLite stand-in in org.litepal.LitePal.
package org.litepal;

import android.app.Application;

public class LitePalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }
}
