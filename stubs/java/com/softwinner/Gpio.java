// Stand-in for the board's com.softwinner.Gpio (the Allwinner GPIO access of the device image):
// the pins are a table in memory; PB3 (backlight) starts high as at power-on, every other pin
// reads 0 until written.
package com.softwinner;

import java.util.HashMap;
import java.util.Map;

public class Gpio {
    private static final Map<String, Integer> sPins = new HashMap<>();

    static {
        sPins.put("PB3", 1); // 背光上电为亮
    }

    // 读取引脚电平，如 readGpio('B', 3) 为 PB3
    public static synchronized int readGpio(char group, int num) {
        Integer value = sPins.get(key(group, num));
        return value == null ? 0 : value;
    }

    // 写引脚电平，返回 0 表示成功
    public static synchronized int writeGpio(char group, int num, int value) {
        sPins.put(key(group, num), value);
        return 0;
    }

    private static String key(char group, int num) {
        return "P" + Character.toUpperCase(group) + num;
    }
}
