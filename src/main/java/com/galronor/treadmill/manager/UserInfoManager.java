/*
 * Holds one shared profile for the signed-in user, plus per-run-mode copies of age, weight and
 * target time. The arrays mRunAge, mRunWeight and mRunTime are indexed by RunningDataManager's
 * current mRunMode. The run getters and setters therefore act on whichever mode is active, and the
 * run setters also push the value into RunningDataManager. The plain profile setters for age,
 * weight and program time overwrite every mode's slot at once. Signing out replaces the singleton
 * with a new default instance, so callers must fetch it again through getInstance.
 */
package com.galronor.treadmill.manager;

import java.util.Arrays;

public class UserInfoManager {
    private int userId;
    private final int USER_NOT_LOGIN_STATUS = -1;
    /**
     * isLogin reads only this index, not userId.
     */
    private int currLoginIdx = USER_NOT_LOGIN_STATUS;//当前登录索引，默认-1，为未登录状态。

    private String mUserName;
    private String mPassword = "";
    private int mSex = 0;
    private int mAge = 35;
    private float mWeight = 70.0f;
    private float mHeight = 180;
    private String mHeadPath;
    private long mProgramTime = 30 * 60;
    private int mTargetHeartRate = 111;//目标心率
    private int thrP = 60;
    private float mRunHeight;

    private int mMyStrideLength = 23;

    /**
     * Holds 29 slots, as mRunWeight below does, so mRunMode must stay below 29 when the run age or
     * run weight accessors are used.
     */
    private int[] mRunAge = new int[]{35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35,
            35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35};
    private float[] mRunWeight = new float[]{70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f,70.0f,70.0f,70.0f,70.0f,70.0f,
            70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f, 70.0f,70.0f,70.0f,70.0f,70.0f};
    /**
     * Holds 32 slots: slot 0 holds 0 and the rest start at 30 * 60, and setmProgramTime keeps slot
     * 0 at 0.
     */
    private long[] mRunTime = new long[]{0, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60,
            30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60,
            30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60, 30 * 60,
            30 * 60, 30 * 60, 30 * 60};

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object;
     * resetUserInfo also assigns this reference directly.
     */
    private static volatile UserInfoManager instance;
    public static UserInfoManager getInstance(){
        if(instance == null){
            synchronized (UserInfoManager.class){
                if(instance == null){
                    instance = new UserInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * 用户登录
     */
    public void login(int id,int idx){
        // idx is not checked, so passing -1 leaves isLogin false.
        this.userId = id;
        this.currLoginIdx = idx;
    }

    /**
     * 用户退出登录
     */
    public void signOut(){
        // When not logged in this does nothing, so profile values set before login survive.
        if(isLogin()){
            resetUserInfo();
        }
    }

    /**
     * 是否已经登录
     */
    public boolean isLogin(){
        return currLoginIdx != USER_NOT_LOGIN_STATUS;
    }

    public int getCurrLoginIdx(){
        return currLoginIdx;
    }

    public int getUserId() {
        return userId;
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getmPassword() {
        return mPassword;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getmHeadPath() {
        return mHeadPath;
    }

    public void setmHeadPath(String mHeadPath) {
        this.mHeadPath = mHeadPath;
    }

    public int getmSex() {
        return mSex;
    }

    public void setmSex(int mSex) {
        this.mSex = mSex;
    }

    public int getmAge() {
        return mAge;
    }

    public void setmAge(int mAge) {
        this.mAge = mAge;
        // Example: setmAge(40) sets mAge and every mode's run age to 40, discarding per-mode
        // values written earlier through setmRunAge.
        Arrays.fill(mRunAge,mAge);
    }

    public float getmWeight() {
        return mWeight;
    }

    public void setmWeight(float mWeight) {
        this.mWeight = mWeight;
        Arrays.fill(mRunWeight,mWeight);
    }

    public float getmHeight() {
        return mHeight;
    }

    public void setmHeight(float mHeight) {
        this.mHeight = mHeight;
    }

    public long getmProgramTime() {
        return mProgramTime;
    }

    public void setmProgramTime(long mProgramTime) {
        this.mProgramTime = mProgramTime;
        // Example: setmProgramTime(1200) gives mRunTime {0, 1200, 1200, ...}, because slot 0 is
        // reset to 0 after the fill.
        Arrays.fill(mRunTime,mProgramTime);
        mRunTime[0] = 0;
    }

    public int getmTargetHeartRate() {
        return mTargetHeartRate;
    }

    public void setmTargetHeartRate(int mTargetHeartRate) {
        this.mTargetHeartRate = mTargetHeartRate;
    }

    public int getThrP() {
        return thrP;
    }

    public void setThrP(int thrP) {
        this.thrP = thrP;
    }

    public float getmRunHeight() {
        return mRunHeight;
    }

    public void setmRunHeight(float mRunHeight) {
        this.mRunHeight = mRunHeight;
        // Mirrored into RunningDataManager.height; unlike age, weight and time, this value is not
        // kept per mode.
        RunningDataManager.getInstance().height = mRunHeight;
    }

    public int getmRunAge() {
        return mRunAge[RunningDataManager.getInstance().mRunMode];
    }

    public void setmRunAge(int mRunAge) {
        // Writes only the active mode's slot and mirrors it to RunningDataManager.age, so mRunMode
        // must be set first to pick which slot is edited.
        this.mRunAge[RunningDataManager.getInstance().mRunMode] = mRunAge;
        RunningDataManager.getInstance().age = mRunAge;
    }

    public float getmRunWeight() {
        return mRunWeight[RunningDataManager.getInstance().mRunMode];
    }

    public void setmRunWeight(float mRunWeight) {
        this.mRunWeight[RunningDataManager.getInstance().mRunMode] = mRunWeight;
        RunningDataManager.getInstance().weight = mRunWeight;
    }

    public long getmRunTime() {
        return mRunTime[RunningDataManager.getInstance().mRunMode];
    }

    public void setmRunTime(long mRunTime) {
        this.mRunTime[RunningDataManager.getInstance().mRunMode] = mRunTime;
        RunningDataManager.getInstance().targetTime = mRunTime;
    }

    /**
     * Returns the live array, so a caller's writes change the stored per-mode values; the other
     * two array getters behave the same way.
     */
    public int[] getArrayAge() {
        return mRunAge;
    }

    public float[] getArrayWeight() {
        return mRunWeight;
    }

    public long[] getArrayTime() {
        return mRunTime;
    }

    public void resetUserInfo(){
        // Only the static reference changes, so a caller still holding the old instance keeps its
        // data, while the next getInstance returns defaults.
        instance = new UserInfoManager();
    }

    public int getmMyStrideLength() {
        return mMyStrideLength;
    }

    public void setmMyStrideLength(int mMyStrideLength) {
        this.mMyStrideLength = mMyStrideLength;
    }
}
