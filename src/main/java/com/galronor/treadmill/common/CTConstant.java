/*
 * Gathers the app's shared constants: integer status and message codes, string keys, storage
 * paths, enums for device models, calculation kinds and run modes, and parallel arrays of app
 * titles, package names and drawable ids. Almost everything is a public static member; the only
 * logic is getVrVideoPath, which builds a scene video path from a system property and an index
 * into vrVideoFile, and RunMode.getByValue, which turns an ordinal back into a RunMode. Primitive
 * and String finals set from constant expressions are copied into the classes that use them at
 * compile time, so changing one means rebuilding those classes. The paths built from Environment
 * are computed once, when the class loads. Several arrays are public and not final, so their
 * contents, and even the array itself, can be replaced at run time.
 */
package com.galronor.treadmill.common;

import android.os.Environment;

import com.galronor.treadmill.R;

/**常量类**/

public class CTConstant {
    public final static int GENDER_BOY = 0;
    public final static int GENDER_GIRL = 1;


    /**
     * Heart-rate-control status codes run from 100 to 111 with gaps. HRC_NORMAL shares the value
     * 100 with RESULT_BACK, so a code only has one meaning within its own group.
     */
    public final static int HRC_NORMAL = 100;
    public final static int HRC_NO_HR_5_STATUS = 101;
    public final static int HRC_TARGET_HR_STATUS = 104;
    public final static int HRC_NO_HR_QUIT = 106;
    public final static int HRC_MORE_20_WARM_UP_STATUS = 107;
    public final static int HRC_REST_STATUS = 108;
    public final static int HRC_WORK_STATUS = 109;
    public final static int HRC_NO_HR_BEFORE_QUIT = 110;
    public final static int HRC_NO_HRC = 111;


    /**
     * At -1, DEFAULT lies outside every other integer range in this class, so it can stand for "no
     * value" without colliding with a real code.
     */
    public final static int DEFAULT = -1;
    //空闲状态初始化
    public final static int IDLE_DEFAULT = 6000;
    /**
     * The idle codes stay in the 6000 block, well clear of the 100-range status codes.
     */
    public final static int IDLE_SLEEP = 6001;
    public final static int IDLE_SLEEP1 = 6019;

    public final static int IDLE_SALES = 6002;

    public static final int RESULT_BACK = 100;
    public static final int REQUEST_CODE_DELETE = 3;

    public static final int MSG_PROC_BACK_TIMER = 510001;
    /**
     * The fitness codes use 150 to 152 and 157, and the constant-power codes fill 155 and 156, so
     * no value repeats across the two groups.
     */
    public static final int FITNESS_WITHOUT_RANGE = 150;
    public static final int FITNESS_WITHOUT_RANGE_SHOW_TIP = 151;
    public static final int FITNESS_WITHOUT_END = 157;
    public static final int FITNESS_WITHOUT_RANGE_END = 152;

    // 读取不到rpm信号
    public static final int NO_RPM_STATUS = 10001;

    /**
     * 105 fills the gap between HRC_TARGET_HR_STATUS (104) and HRC_NO_HR_QUIT (106), so it stays
     * distinct from the heart-rate-control codes.
     */
    public static final int FITNESS_TEST_85_TARGET_HR_STATUS = 105;

    /**
     * The MORE codes use 1020 to 1022 and the LESS codes use 1030 to 1032, both clear of the
     * 100-range status codes.
     */
    public final static int HRC_MORE_5_STATUS = 1020;
    public final static int HRC_MORE_15_STATUS = 1021;
    public final static int HRC_MORE_25_STATUS = 1022;

    public final static int HRC_LESS_5_STATUS = 1030;
    public final static int HRC_LESS_15_STATUS = 1031;
    public final static int HRC_LESS_25_STATUS = 1032;

    public final static int CONSTANT_POWER_STATUS_FASTER = 155;
    public final static int CONSTANT_POWER_STATUS_SLOWER = 156;

    /**
     * This field starts as null and, being non-final, holds whatever array is assigned later.
     * Readers must handle null until that assignment.
     */
    public static String[] randomWelcomePage = null;
    public final static String IS_SUMMARY = "is_summary";
    public final static String IS_FINISH = "is_finish";
    public final static String IS_SUSPENDED = "is_suspended";
    public final static String IS_DELETE_INX = "is_delete_inx";
    public final static String IS_SALES = "is_sales";
    public final static String USER_ID = "userId";
    public final static String salesFileName = "sales";
    public final static String IS_ENTER_FAC2 = "is_enter_fac2";
    public final static String IS_REPAIR_CALI = "isRpairCali";
    public final static String ERROR_CODE = "error_code";
    //用于进入销售页面
    public final static String FROM_WELCOME_SALES = "from_welcome_sales";

    //浏览器包名
    public final static String ChromePkgName = "com.android.chrome/com.google.android.apps.chrome.Main";
    public final static String PROJECT_NAME = "AC0044L-22B-01";
    /**
     * Built by concatenating two constants, so it is itself a compile-time constant: PROJECT_NAME
     * followed by ".apk".
     */
    public final static String APK_NAME = PROJECT_NAME + ".apk";
    //	用户logo
    public final static String logoName = "logo.png";

    /**
     * Evaluated once during class initialisation, so a storage root that changes afterwards is not
     * reflected here.
     */
    public final static String DOWNLOAD_OTA_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/OTA";


    /**
     * MediaItem has 15 constants and mediaENPkgName has 15 entries, so any MediaItem ordinal (0 to
     * 14) is a valid index into that array. Adding a constant here without adding an entry there
     * breaks that match.
     */
    public enum MediaItem {
        MEDIA_CHROME,
        MEDIA_YOUTUBE,
        MEDIA_NETFLIX,
        MEDIA_HULU,
        MEDIA_FACEBOOK,
        MEDIA_TWITTER,
        MEDIA_INSTAGRAM,
        MEDIA_PINTEREST,
        MEDIA_MUSIC,
        MEDIA_VIDEO,
        MEDIA_SPOTIFY,
        MEDIA_WIFI,
        MEDIA_BLE,
        MEDIA_CAB,
        MEDIA_HDMI,
    }


    public enum Ret {
        INSTALL_YES,
        INSTALL_NO,
        INSTALL_UNKNOW;
    }


    /**
     * upDateAppName, upDateAppPkgName and upDateAppImg are parallel arrays of 10 entries each,
     * where index i names, identifies and pictures the same app. For example, index 1 pairs the
     * second title with the second package and the second drawable. Keep their order and length
     * identical whenever one of them is edited.
     */
    public static String[] upDateAppName = {
            "GooglePlayServices",
            "GoogleChrome",
            "YouTube",
            "NETFLIX",
            "Hulu",
            "Instagram",
            "Facebook",
            "AmazonVideo",
            "Disneyplus",
            "Spotify"
    };

    public static String[] upDateAppPkgName = {
            "com.google.android.gms",
            "com.android.chrome",
            "com.google.android.youtube",
            "com.netflix.mediaclient",
            "com.hulu.plus",
            "com.instagram.android",
            "com.facebook.katana",
            "com.amazon.avod.thirdpartyclient",
            "com.disney.disneyplus",
            "com.spotify.music"
    };

    public static int[] upDateAppImg = {
            R.drawable.btn_setting_google_service_1,
            R.drawable.btn_program_settimg_media_chrome_1,
            R.drawable.btn_program_settimg_media_youtube_1,
            R.drawable.btn_program_settimg_media_netflix_1,
            R.drawable.btn_program_settimg_media_hulu_1,
            R.drawable.btn_program_settimg_media_instagram_1,
            R.drawable.btn_program_settimg_media_facebook_1,
            R.drawable.btn_program_settimg_media_prime_video_1,
            R.drawable.btn_program_settimg_media_disney_plus_1,
            R.drawable.btn_program_settimg_media_spotify_1,
    };

    /**
     * Two packages repeat: the settings package at indexes 11 and 12, and another package at
     * indexes 13 and 14. A package name therefore cannot be mapped back to a single position.
     */
    public static String[] mediaENPkgName = {
            "com.android.chrome",
            "com.google.android.youtube",
            "com.netflix.mediaclient",
            "com.hulu.plus",
            "com.facebook.katana",
            "com.disney.disneyplus",
            "com.instagram.android",
            "com.amazon.avod.thirdpartyclient",
            "com.android.music",
            "com.softwinner.fireplayer",
            "com.spotify.music",
            "com.android.settings",
            "com.android.settings",
            "com.android.cameraSelf",
            "com.android.cameraSelf",
    };

    // 场景视频文件, 在场景视频目录下
    public final static String[] vrVideoFile = new String[]{
            "TROPICAL_ESCAPES.mp4",
            "BEACH.mp4",
            "FOREST.mp4",
            "MOUNTAINS.mp4"
    };

    // 场景视频路径: 目录默认为设备的卡 /storage/card, 可用系统属性 treadmill.vr.dir 改
    public static String getVrVideoPath(int no) {
        // With the property unset and no = 1, the result is "/storage/card/BEACH.mp4". no must be
        // 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
        return System.getProperty("treadmill.vr.dir", "/storage/card") + "/" + vrVideoFile[no];
    }

    public final static String salesPath = "sales";
    /**
     * Every entry begins with a slash, so it can be appended straight to a directory string such
     * as salesPath without adding a separator. Every entry of both randomWelcomePage_ arrays also
     * appears in this list.
     */
    public final static String[] salesFileNames = {
            "/img_welcome_bike_1.png",
            "/img_welcome_bike_2.png",
            "/img_welcome_elliptical_1.png",
            "/img_welcome_elliptical_2.png",
            "/img_welcome_3.png",
            "/img_welcome_touch_bike_r1000.png",
            "/img_welcome_touch_bike_u1000.png",
            "/img_welcome_touch_elliptical_e1000.png",
            "/img_welcome_touch_elliptical_e1200.png",
            "/img_welcome_learn_5.png",
            "/btn_welcome_learn_5_1.png",
            "/btn_welcome_learn_5_2.png",
            "/btn_welcome_learn_5_3.png",
            "/btn_welcome_learn_5_4.png",
            "/btn_welcome_learn_5_5.png",
            "/btn_welcome_learn_5_6.png",
            "/btn_welcome_learn_5_7.png",
            "/btn_welcome_learn_5_8_bike.png",
            "/btn_welcome_learn_5_8_elliptical.png",
            "/img_welcome_bodycraft_connect_bike.png",
            "/img_welcome_bodycraft_connect_elliptical.png",
            "/img_welcome_all_consoles.png",
            "/img_welcome_features_r1000.png",
            "/img_welcome_features_u1000.png",
            "/img_welcome_features_e1000.png",
            "/img_welcome_features_e1200.png",
            "/img_welcome_lcd.png",
            "/img_welcome_learn_5_1.png",
            "/img_welcome_learn_5_2.png",
            "/img_welcome_learn_5_3_bike.png",
            "/img_welcome_learn_5_4_bike.png",
            "/img_welcome_learn_5_5_bike.png",
            "/img_welcome_learn_5_3_elliptical.png",
            "/img_welcome_learn_5_4_elliptical.png",
            "/img_welcome_learn_5_5_elliptical.png",
            "/img_welcome_learn_5_6.png",
            "/img_welcome_learn_5_7_bike.png",
            "/img_welcome_learn_5_7_elliptical.png",
            "/img_welcome_learn_5_8_bike.png",
            "/img_welcome_learn_5_8_elliptical.png",
            "/img_welcome_hdmi.png",
    };

    /**
     * Nine pages, four of which are shared with randomWelcomePage_elliptical: the learn_5_1,
     * learn_5_2, learn_5_6 and hdmi images. The two arrays differ at indexes 2, 3, 4, 6 and 7.
     */
    public final static String[] randomWelcomePage_bike = {
            "/img_welcome_learn_5_1.png",
            "/img_welcome_learn_5_2.png",
            "/img_welcome_learn_5_3_bike.png",
            "/img_welcome_learn_5_4_bike.png",
            "/img_welcome_learn_5_5_bike.png",
            "/img_welcome_learn_5_6.png",
            "/img_welcome_learn_5_7_bike.png",
            "/img_welcome_learn_5_8_bike.png",
            "/img_welcome_hdmi.png",
    };

    public final static String[] randomWelcomePage_elliptical = {
            "/img_welcome_learn_5_1.png",
            "/img_welcome_learn_5_2.png",
            "/img_welcome_learn_5_3_elliptical.png",
            "/img_welcome_learn_5_4_elliptical.png",
            "/img_welcome_learn_5_5_elliptical.png",
            "/img_welcome_learn_5_6.png",
            "/img_welcome_learn_5_7_elliptical.png",
            "/img_welcome_learn_5_8_elliptical.png",
            "/img_welcome_hdmi.png",
    };

    public enum RebootCalibration {
        REBOOT_CALIBRATION_NORMAL,
        REBOOT_CALIBRATION_SELECT,
        REBOOT_CALIBRATION_FINISH
    }

    //机型
    public enum Device {
        U1000,
        R1000,
        E1000,
        E1200
    }

    //计算公式类型
    public enum Calc {
        HR_MIN_SEC,
        HR_MIN,
        MIN_SEC,
        HR,
        MIN,
        SEC,
        AGE,
        WEIGHT,
        HEIGHT_FT,
        HEIGHT_IN,
        HEIGHT_CM,
        DISTANCE,
        CALORIES,
        LEVEL,
        SPEED,
        MAX_SPEED,
        MIN_SPEED,
        WHEEL,
        SPEED_RATE,
        PASSWORD,
        HEART_RATE,
        STRIDE,
        REPETITION,
        LUBE,
        LEVEL_WORK,
        LEVEL_REST,
        BRAKE_LEVEL,
        BRAKE_PWM,
        TARGET_POWER,
        RESISTANCE_LEVEL,
    }

    /**
     * Constant order matters because getByValue matches by ordinal. Inserting or reordering
     * entries changes which mode a given int maps to.
     */
    public enum RunMode {
        IDLE_QUICK_START,//快速开始
        IDLE_CLASSIC_GOAL,//经典模式--目标
        IDLE_CLASSIC_RANDOM_INCLINE,//经典模式--随机爬升
        IDLE_CLASSIC_HILL,// 经典模式--坡道
        IDLE_CLASSIC_PLATEAU,// 经典模式--三角
        IDLE_CLASSIC_CONSTANT_POWER,// 经典模式--恒定功率
        IDLE_RACES_5K,// 虚拟5K跑步
        IDLE_INTERVAL_CLASSIC,// 间歇模式-经典模式
        IDLE_INTERVAL_HIIT, // 间歇模式-高强度间歇模式
        IDLE_INTERVAL_CUSTOM, //间歇模式－自定义
        IDLE_CUSTOM, //自定义
        IDLE_FITNESS_TEST, //健身测试
        IDLE_HRCS_TARGET,// 心率限制模式-恒定目标
        IDLE_HRCS_INTERVAL, //心率限制模式-间歇模式
        IDLE_HRCS_FAT_BURN, //心率限制模式-燃脂减振
        IDLE_HRCS_CARDIO, //心率限制模式-有氧锻炼
        IDLE_VIRTUAL_SCENE, //虚拟场景
        IDLE_USER_CUSTOM, //用户模式

        ;

        /**
         * Scans values() for the constant whose ordinal equals value. For example, 0 gives
         * IDLE_QUICK_START and 17 gives IDLE_USER_CUSTOM. Any negative value, or any value of 18
         * or more, falls through to null, so callers must check for null.
         */
        public static RunMode getByValue(int value) {
            for (RunMode mode : RunMode.values()) {
                if (mode.ordinal() == value) {
                    return mode;
                }
            }
            return null;
        }
    }

    public final static int LEVEL_VALUE_3 = 3;
    public final static int LEVEL_VALUE_6 = 6;
    public final static int LEVEL_VALUE_9 = 9;
    public final static int LEVEL_VALUE_12 = 12;
    public final static int LEVEL_VALUE_15 = 15;
    public final static int LEVEL_VALUE_20 = 20;

    public final static int LOGO_1 = 0;
    public final static int LOGO_2 = 1;
    public final static int LOGO_3 = 2;
    public final static int LOGO_CHARACTER = 3;

    /**
     * rootPath and DOWNLOAD_PATH compute the same string, each evaluated once at class load.
     */
    public final static String rootPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/treadmill";
    public final static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/treadmill";
    //用于备份多媒体中要下载的apk程序
    public final static String DOWN_APK_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/apk";

    //	用户照片
    public final static String userPhotoName = "userphoto";
    public static final String photoPath = "/photo/";
    public final static String imgSuffix = ".jpg";

    public final static String customPass = "1234";
    public final static String srsPass = "0000";

    /**
     * Four fan images, at indexes 0 to 3. An index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] FanImgs = new int[]{
            R.drawable.img_fan_0_1,
            R.drawable.img_fan_1_1,
            R.drawable.img_fan_2_1,
            R.drawable.img_fan_3_1
    };


    /**
     * 10 * 60 * 1000 = 600000, which is ten minutes if read as milliseconds. mDelayTimerBack holds
     * the same value written as a literal, and the int product is far below overflow.
     */
    public final static int SLEEP_TIME_VALUE = 10 * 60 * 1000;
    public final static int mDelayTimerBack = 600000; //10 * 60 * 1000

    //start步长--步幅
    public final static int STRIDE_VALUE_19 = 19;
    /**
     * The STRIDE_VALUE_ constants run from 19 to 25, the same bounds as
     * InitParam.MIN_MY_STRIDE_LENGHTH and MAX_MY_STRIDE_LENGHTH.
     */
    public final static int STRIDE_VALUE_20 = 20;
    public final static int STRIDE_VALUE_21 = 21;
    public final static int STRIDE_VALUE_22 = 22;
    public final static int STRIDE_VALUE_23 = 23;
    public final static int STRIDE_VALUE_24 = 24;
    public final static int STRIDE_VALUE_25 = 25;
    //end步长--步幅
}
