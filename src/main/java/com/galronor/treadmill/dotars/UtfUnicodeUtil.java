/*
 * Forwards unicode-escape decoding to the race package's UtfUnicodeUtil.
 */
package com.galronor.treadmill.dotars;

/**
 * 把服务器回复中的 unicode 转义还原成文字；与比赛部分共用 race.OkHttp.UtfUnicodeUtil
 */
public class UtfUnicodeUtil {

    public static String unicode2Utf8(String str) {
        return com.galronor.treadmill.race.OkHttp.UtfUnicodeUtil.unicodeToUtf8(str);
    }
}
