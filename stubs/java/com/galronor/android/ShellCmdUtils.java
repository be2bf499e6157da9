// Stand-in for the device's com.galronor.android.ShellCmdUtils (commands run in the device's root
// shell): it only logs each command and reports success; nothing is ever run on this machine.
package com.galronor.android;

import android.util.Log;

public class ShellCmdUtils {
    private static final String TAG = "ShellCmdUtils";
    private static volatile ShellCmdUtils instance;

    private ShellCmdUtils() {
    }

    public static ShellCmdUtils getInstance() {
        if (instance == null) {
            synchronized (ShellCmdUtils.class) {
                if (instance == null) {
                    instance = new ShellCmdUtils();
                }
            }
        }
        return instance;
    }

    // 返回命令的退出码，0 为成功
    public int execCommand(String command) {
        Log.i(TAG, "execCommand (not run here): " + command);
        return 0;
    }
}
