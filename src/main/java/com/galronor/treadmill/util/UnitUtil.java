/*
 * Rounds floats to a fixed number of decimals and converts between metric and imperial units.
 * Rounding goes through a BigDecimal built from Float.toString, so it works on the float's
 * shortest decimal text, not its binary value. The ByFloat and numbered conversion helpers
 * multiply or divide by a constant and then pass the result through the same round.
 */
package com.galronor.treadmill.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值取舍与单位换算. Rounding is half up on the decimal text of the float, so 0.15f by 1f is
 * 0.2 and not 0.1.
 */
public class UnitUtil {

    // 1 mile = 1.609344 km
    private static final float KM_PER_MILE = 1.609344f;
    // 1 kg = 2.2046 lb
    private static final float LB_PER_KG = 2.2046f;
    // 1 in = 2.54 cm
    private static final float CM_PER_IN = 2.54f;
    // 1 ft = 30.48 cm
    private static final float CM_PER_FT = 30.48f;
    // 1 km = 3280.84 ft
    private static final float FT_PER_KM = 3280.84f;

    /**
     * Float.toString gives the shortest text that reads back as the same float, so 0.1f becomes
     * exactly 0.1 here and not 0.100000001490116.
     */
    private static BigDecimal toDecimal(float value) {
        return new BigDecimal(Float.toString(value));
    }

    private static float round(float value, int scale) {
        // BigDecimal cannot hold NaN or infinity, so these are returned unchanged before toDecimal
        // is reached.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Example: round(1.25f, 1) turns "1.25" into 1.3 under HALF_UP, then converts back to
        // float.
        return toDecimal(value).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    /******************** 取舍 ********************/

    public static float getFloatBy1f(float value) {
        return round(value, 1);
    }

    public static float getFloatBy2f(float value) {
        return round(value, 2);
    }

    public static float getFloatBy4f(float value) {
        return round(value, 4);
    }

    // 保留 scale 位小数的字符串 (补 0), 如 roundByScale(1.5f, 2) = "1.50"
    public static String roundByScale(float value, int scale) {
        // setScale keeps trailing zeros and toPlainString avoids exponent form, so 0.00001f with
        // scale 2 gives "0.00" and not "0E-2".
        return toDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    // 保留 point 位小数的字符串, 可用 Double.parseDouble 读回
    public static String getPoint(float value, int point) {
        return toDecimal(value).setScale(point, RoundingMode.HALF_UP).toPlainString();
    }

    // 四舍五入
    public static int getFloatToInt(float value) {
        // Halves go toward positive infinity: 2.5f gives 3, -2.5f gives -2.
        return Math.round(value);
    }

    // 向上取整
    public static int getFloatToIntUp(float value) {
        // 2.1f gives 3, -2.1f gives -2.
        return (int) Math.ceil(value);
    }

    // 去掉小数部分
    public static int getFloatToIntClear(float value) {
        // The cast truncates toward zero: -2.7f gives -2, and NaN gives 0.
        return (int) value;
    }

    // float 转 double, 不带二进制误差 (0.1f -> 0.1)
    public static double getDoubleByFloat(float value) {
        return Double.parseDouble(Float.toString(value));
    }

    public static float addFloat(float a, float b) {
        // The exact decimal sum is rounded to float once, so 0.1f + 0.2f comes from 0.3.
        return toDecimal(a).add(toDecimal(b)).floatValue();
    }

    public static float mulFloat(float a, float b) {
        return toDecimal(a).multiply(toDecimal(b)).floatValue();
    }

    /******************** 换算 ********************/

    public static float getKmToMile(float km) {
        return km / KM_PER_MILE;
    }

    public static float getMileToKm(float mile) {
        return mile * KM_PER_MILE;
    }

    public static float getKmToMileByFloat1(float km) {
        // Example: 10 km / 1.609344 is 6.2137..., which rounds to 6.2.
        return round(getKmToMile(km), 1);
    }

    public static float getMileToKmByFloat1(float mile) {
        return round(getMileToKm(mile), 1);
    }

    public static float getMileToKmByFloat4(float mile) {
        return round(getMileToKm(mile), 4);
    }

    public static float getKgToLb1(float kg) {
        // Example: 70 kg * 2.2046 is 154.322, which rounds to 154.3.
        return round(kg * LB_PER_KG, 1);
    }

    public static float getLbToKg1(float lb) {
        return round(lb / LB_PER_KG, 1);
    }

    // 厘米 -> 英尺 (总英尺数)
    public static float getCmToFt(float cm) {
        // The result is total feet, not split into feet and inches: 180 cm gives about 5.905.
        return cm / CM_PER_FT;
    }

    // 厘米 -> 英寸 (总英寸数)
    public static float getCmToIn(float cm) {
        return cm / CM_PER_IN;
    }

    public static float getCmToInByFloat2(float cm) {
        return round(getCmToIn(cm), 2);
    }

    public static float getFtToIn(int ft) {
        return ft * 12f;
    }

    public static float getInToCm(float in) {
        return in * CM_PER_IN;
    }

    public static float getKmToFt(float km) {
        return km * FT_PER_KM;
    }
}
