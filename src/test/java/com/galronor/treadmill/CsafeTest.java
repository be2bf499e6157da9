package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galronor.csafe.CsafeData;
import com.galronor.csafe.CsafeHelper;
import com.galronor.standin.BoardStandIn;
import com.galronor.standin.CsafeMasterStandIn;
import com.galronor.treadmill.cSafe.CSafeSerialUtil;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.MachineManager;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The CSAFE slaves: the csafe library's run link and treadmill.cSafe.CSafeSerialUtil. */
public class CsafeTest extends AppDriver {

    private static final long REPLY_MS = 1000;

    /** The machine's state is a singleton that outlives the test: back to idle, as at home. */
    @After
    public void notRunning() {
        CsafeHelper.isOnRunning = false;
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** The README's example: open the run link, set a callback, feed run values. */
    @Test
    public void runLinkAnswersAMasterWithTheRunValues() {
        List<Integer> inclines = new ArrayList<>();
        CsafeHelper csafe = CsafeHelper.getInstance();
        csafe.openPort(home, CsafeHelper.CSAFE_RUN, "/dev/ttyS5");
        csafe.setCallback(data -> {
            if (data.dataType == CsafeData.TYPE_INCLINE) {
                inclines.add(data.inclien);
            }
        });
        CsafeHelper.isOnRunning = true;
        csafe.getmRunParamBuilder().speed(12.5f).pulse(241).distance(3.2f).calories(30);
        CsafeMasterStandIn master = CsafeMasterStandIn.on(CsafeMasterStandIn.RUN_PORT);

        // status: the first 0x00 gets 0x87, later ones 0x81 (single-byte frames: checksum = byte)
        assertArrayEquals(bytes(0xF1, 0x87, 0x87, 0xF2), master.ask(REPLY_MS, 0x00));
        assertArrayEquals(bytes(0xF1, 0x81, 0x81, 0xF2), master.ask(REPLY_MS, 0x00));
        // run data: speed x10 = 125 (7D 00), pulse 241 = 0xF1, sent stuffed as F3 01
        byte[] data = master.ask(REPLY_MS, 0xAA);
        assertArrayEquals(bytes(0xF1, 0x85, 0xA5, 0x03, 0x7D, 0x00, 0x11, 0xB0, 0x01, 0xF3, 0x01, 0x0F, 0xF2), data);
        assertArrayEquals(new int[]{0x85, 0xA5, 0x03, 0x7D, 0x00, 0x11, 0xB0, 0x01, 0xF1}, CsafeMasterStandIn.body(data));
        // pulse 0: the checksum 0xFE is no control byte and goes out as it is
        csafe.getmRunParamBuilder().pulse(0);
        assertArrayEquals(bytes(0xF1, 0x85, 0xA5, 0x03, 0x7D, 0x00, 0x11, 0xB0, 0x01, 0x00, 0xFE, 0xF2), master.ask(REPLY_MS, 0xAA));
        assertArrayEquals(new int[]{0x81, 0xA1, 0x03, 32, 0x00, 0xA1}, CsafeMasterStandIn.body(master.ask(REPLY_MS, 0xA1)));
        assertArrayEquals(new int[]{0x81, 0xA3, 0x02, 44, 0x01}, CsafeMasterStandIn.body(master.ask(REPLY_MS, 0xA3)));
        // incline: grade 25 sets level 5
        assertArrayEquals(new int[]{0x85}, CsafeMasterStandIn.body(master.ask(REPLY_MS, 0x28, 0x03, 25, 0x00, 0x4A)));
        run(100);
        assertEquals(List.of(5), inclines);
    }

    @Test
    public void serialUtilAnswersAMasterWithTheMachineValues() {
        BoardStandIn.setRpm(60);
        BoardStandIn.setHeartRate(241);
        click(home, R.id.btn_quick_start);              // a run: the slave answers while it goes
        next(home);
        run(4000);
        assertEquals(SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal(), MachineManager.getInstance().sysRunStatus);
        CSafeSerialUtil.getInstance().open(home);
        CsafeMasterStandIn master = CsafeMasterStandIn.on(CsafeMasterStandIn.UTIL_PORT);

        // heart rate 241 = 0xF1 goes out stuffed as F3 01
        byte[] data = master.ask(REPLY_MS, 0xAA);
        assertArrayEquals(bytes(0xF1, 0x85, 0xA5, 0x03, 0x00, 0x00, 0x11, 0xB0, 0x01, 0xF3, 0x01, 0x72, 0xF2), data);
        // an incline frame with a stuffed byte (0xF1 sent as F3 01) is read back whole
        byte[] incline = master.ask(REPLY_MS, 0x28, 0x03, 0xF1, 0x00, 0x4A);
        assertNotNull(incline);
        assertArrayEquals(new int[]{0x85}, CsafeMasterStandIn.body(incline));
        assertArrayEquals(new int[]{0x81, 0x91, 0x05, 0x05, 0x01, 0x01, 0x01, 0x03},
                CsafeMasterStandIn.body(master.ask(REPLY_MS, 0x91)));
    }
}
