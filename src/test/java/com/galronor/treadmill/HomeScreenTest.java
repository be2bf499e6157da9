package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;

import org.junit.Test;

public class HomeScreenTest extends AppDriver {

    @Test
    public void classicsButtonOpensItsScreenAndBackReturnsHome() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_back);
        assertTrue(classics.isFinishing());
    }

    @Test
    public void boardRpmReachesTheApp() {
        BoardStandIn.setRpm(55);
        run(1000);
        assertEquals(55, MachineManager.getInstance().curRpm);
    }
}
