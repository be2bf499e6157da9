/*
 * Holds one shared set of workout settings, running totals and sampled time series. Screens write
 * the public fields directly, and the paired add methods record each sample together with its
 * time. resetTargetData zeroes the targets and most totals, while clearData empties the sample
 * lists, so a new run usually needs both. isChangeCurLevel reads mRunMode through the same shared
 * instance.
 */
package com.galronor.treadmill.manager;

import com.galronor.treadmill.common.CTConstant;

import java.util.ArrayList;

public class RunningDataManager {

    private final static String TAG = "RunningDataManager";
    private static RunningDataManager mInstance = null;

    //跑步界面模式
    public int mRunMode = 0;
    public boolean isMediaMode = false;
    public int mediaLastType = -1;
    public int mediaType = -1;
    public int vrSceneVideoNo=0;
    public boolean vrSpeedSync = false;


    public int age;
    public int repetitionTimes;

    public float height; // cm
    public float weight; // kg
    public int gender;

    public float startingSpeed;  // 起始速度
    public float maxSpeed;       // 最大速度

    public float workSpeed;      // 间歇训练 慢跑速度
    public float workIncline;    // 间歇训练 慢跑坡度
    public float restSpeed;      // 间歇训练 休息速度
    public float restIncline;    // 间歇坡度 休息坡度
    public float workLevel;    // 间歇训练 慢跑Level
    public float restLevel;    // 间歇训练 休息Level
    public int workTime;         // 间歇训练 慢跑时间  单位s
    public int restTime;         // 间歇训练 休息时间  单位s
    public int targetHrc;
    /**
     * Thirty entries, which matches the default of totalStageNum below.
     */
    public float[] levelArray = new float[30]; // a flat profile until a set-up screen sets one

    public int tarWatts;
    public int maxIncline;
    public int maxHrcIncline;


    public boolean isReleaseQuitFlag = false;
    public  boolean isReleaseSummary = false;



    //目标值
    public float targetCalorie;
    public float targetDistance;  //km
    public float targetTime;     //s

    public int totalStageNum = 30;

    public long totalTime = 0;
    public float totalCalories = 0;
    public float totalDistance = 0; //km
    public float totalInlcine = 0;
    public float totalElevationGain = 0;
    public float totalMets = 0;
    public float totalRpm = 0;
    public float totalWatt = 0;
    public float totalStride=0;
    public float avgSpeed=0;

    public float countScore=-1;
    public float totalSteps = 0;
    public String vo2Score = "0.0";
    public long totalRunTime = 0;

    /**
     * Each value list has a time list beside it; the add methods append to both, so index i of one
     * matches index i of the other.
     */
    private ArrayList<Double> speedData = new ArrayList<>();
    private ArrayList<Double> speedTimeData = new ArrayList<>();
    private ArrayList<Double> inclineData = new ArrayList<>();
    private ArrayList<Double> inclineTimeData = new ArrayList<>();
    private ArrayList<Double> hrData = new ArrayList<>();
    private ArrayList<Double> hrTimeData = new ArrayList<>();
    private ArrayList<Double> metsData = new ArrayList<>();
    private ArrayList<Double> metsTimeData = new ArrayList<>();
    private ArrayList<Double> rpmList = new ArrayList<>();
    private ArrayList<Double> rpmTimeList = new ArrayList<>();

    /**
     * Creates the instance on the first call inside a class-level synchronized block, and returns
     * that same object on every later call.
     */
    public static RunningDataManager getInstance() {
        synchronized (UserInfoManager.class) {
            if (mInstance == null) {
                mInstance = new RunningDataManager();
            }
        }
        return mInstance;
    }

    /**
     * Returns the live list rather than a copy, so callers see later samples and anything they
     * change alters the stored series.
     */
    public ArrayList<Double> getSpeedData() {
        return speedData;
    }

    public ArrayList<Double> getSpeedTimeData() {
        return speedTimeData;
    }

    public ArrayList<Double> getInclineData() {
        return inclineData;
    }

    public ArrayList<Double> getInclineTimeData() {
        return inclineTimeData;
    }

    public ArrayList<Double> getHrData() {
        return hrData;
    }

    public ArrayList<Double> getHrTimeData() {
        return hrTimeData;
    }

    public ArrayList<Double> getMetsData() {
        return metsData;
    }

    public ArrayList<Double> getMetsTimeData() {
        return metsTimeData;
    }

    /**
     * Widens both floats to double and appends them as one sample pair, e.g. (8.5, 12.0) adds 8.5
     * to speedData and 12.0 to speedTimeData at the same index.
     */
    public void addSpeedData(float speed, float time) {
        speedData.add((double) speed);
        speedTimeData.add((double) time);
    }

    public void addInclineData(float incline, float time) {
        inclineData.add((double) incline);
        inclineTimeData.add((double) time);

    }

    public void addHrData(float hr, float time) {
        hrData.add((double) hr);
        hrTimeData.add((double) time);
    }

    public void addMetsData(float mets, float time) {
        metsData.add((double) mets);
        metsTimeData.add((double) time);

    }

    public ArrayList<Double> getRpmList() {
        return rpmList;
    }

    public ArrayList<Double> getRpmTimeList() {
        return rpmTimeList;
    }

    public void addRpmList(float rpm, float time) {
        rpmList.add((double) rpm);
        rpmTimeList.add((double) time);
    }

    /**
     * Empties the five value/time pairs together so the two lists in each pair stay the same
     * length; no scalar totals are touched.
     */
    public void clearData() {
        speedData.clear();
        speedTimeData.clear();
        inclineData.clear();
        inclineTimeData.clear();
        hrData.clear();
        hrTimeData.clear();
        metsData.clear();
        metsTimeData.clear();
        rpmList.clear();
        rpmTimeList.clear();

    }

    /**
     * Leaves totalRpm, totalWatt, totalStride, avgSpeed, countScore, totalRunTime and the sample
     * lists unchanged; callers that need those cleared must reset them separately.
     */
    public void resetTargetData(){
        targetTime=0;
        targetDistance=0;
        targetCalorie = 0;
        targetHrc=0;
        totalCalories = 0;
        totalTime=0;
        totalCalories = 0;
        totalDistance = 0;
        totalInlcine = 0;
        totalElevationGain = 0;
        totalMets = 0;
        totalSteps = 0;
        vo2Score = "0.0";
    }

    /*当前模式是否为固定档位模式*/
    public boolean isChangeCurLevel() {
        // Each comparison uses the enum's ordinal, so mRunMode must hold the ordinal of a RunMode
        // value, and only these four modes return true.
        return ( getInstance().mRunMode == CTConstant.RunMode.IDLE_USER_CUSTOM.ordinal()
                || getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_RANDOM_INCLINE.ordinal()
                || getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_HILL.ordinal()
                || getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_PLATEAU.ordinal());
    }
}
