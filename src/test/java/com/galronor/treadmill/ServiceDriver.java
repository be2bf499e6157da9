package com.galronor.treadmill;

import com.galronor.standin.UpdateServerStandIn;
import com.galronor.treadmill.settingActivity.factory.FactoryActivity;

import org.junit.After;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Driving of the settings, app store and factory screens: the factory menu, shell commands logged
 * by the shell stand-in and the update server stand-in (stopped after each test).
 */
public abstract class ServiceDriver extends AppDriver {

    protected UpdateServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the update server stand-in on a new folder; returns the folder. */
    protected File startServer() {
        try {
            File folder = Files.createTempDirectory("update-server").toFile();
            server = UpdateServerStandIn.start(folder);
            return folder;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static File write(File dir, String name, byte[] bytes) {
        try {
            dir.mkdirs();
            File f = new File(dir, name);
            Files.write(f.toPath(), bytes);
            return f;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The 3 s press on the home screen's "ergo" opens the factory menu. */
    protected FactoryActivity openFactory() {
        longPress(home, R.id.btn_ergo, 3100);
        pause(home);
        return next(home);
    }

    /** Commands given to the shell stand-in so far. */
    protected static List<String> shellCommands() {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShellCmdUtils")) {
            list.add(item.msg.substring(item.msg.indexOf(": ") + 2));
        }
        return list;
    }
}
