/*
 * A LitePal row for a saved favourite program: type, name, age, gender, height, weight, totals,
 * work and rest settings and the owner's user_id. Its per-segment speed and incline are kept as
 * RunningDataDB rows whose favorite_id points back to this id. LitePal maps each field to a column
 * by name, so renaming a field changes the table, and the literal favorite_id in the query must
 * match the RunningDataDB field. getSpeedList and getInclineList each run their own query.
 */
package com.galronor.treadmill.db;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

import java.util.List;

// 用户收藏的运动程序；每段的数值在 RunningDataDB（favorite_id = id）
public class FavoriteDB extends LitePalSupport {

    /**
     * Primary key filled in by LitePal when the row is saved; it stays 0 on an object that has not
     * been saved.
     */
    private int id;
    /**
     * The owner, set only through the second constructor.
     */
    private int user_id;
    private int type; // RunMode ordinal
    private String name;
    private int age;
    private int gender;
    private double height;
    private double weight;
    private long time; // 秒
    private int hrc;
    private double calories;
    private double distance;
    private double max_speed;
    private double starting_speed;
    private int max_incline;
    private long work_time;
    private double work_speed;
    private double work_incline;
    private long rest_time;
    private double rest_speed;
    private double rest_incline;
    private int repetition;
    private int vr_inx;
    private boolean vr_speed_sync;

    /**
     * LitePal builds the rows returned by queries through this no-argument constructor.
     */
    public FavoriteDB() {
    }

    public FavoriteDB(int user_id) {
        this.user_id = user_id;
    }

    // 本程序各段的速度，按保存顺序
    public float[] getSpeedList() {
        List<RunningDataDB> list = getRunningData();
        float[] array = new float[list.size()];
        for (int i = 0; i < array.length; i++) {
            // Each double is narrowed to float, keeping about seven significant digits; an empty
            // result gives an empty array.
            array[i] = (float) list.get(i).getSpeed();
        }
        return array;
    }

    // 本程序各段的坡度（阻力），按保存顺序
    public float[] getInclineList() {
        List<RunningDataDB> list = getRunningData();
        float[] array = new float[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (float) list.get(i).getIncline();
        }
        return array;
    }

    /**
     * Before save, id is 0, so the query matches rows whose favorite_id is 0 rather than matching
     * none.
     */
    private List<RunningDataDB> getRunningData() {
        // The id is bound as a query argument rather than written into the condition text.
        return LitePal.where("favorite_id = ?", String.valueOf(id)).find(RunningDataDB.class);
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getHrc() {
        return hrc;
    }

    public void setHrc(int hrc) {
        this.hrc = hrc;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(double max_speed) {
        this.max_speed = max_speed;
    }

    public void setStarting_speed(double starting_speed) {
        this.starting_speed = starting_speed;
    }

    public int getMax_incline() {
        return max_incline;
    }

    public void setMax_incline(int max_incline) {
        this.max_incline = max_incline;
    }

    public long getWork_time() {
        return work_time;
    }

    public void setWork_time(long work_time) {
        this.work_time = work_time;
    }

    public double getWork_speed() {
        return work_speed;
    }

    public void setWork_speed(double work_speed) {
        this.work_speed = work_speed;
    }

    public double getWork_incline() {
        return work_incline;
    }

    public void setWork_incline(double work_incline) {
        this.work_incline = work_incline;
    }

    public long getRest_time() {
        return rest_time;
    }

    public void setRest_time(long rest_time) {
        this.rest_time = rest_time;
    }

    public double getRest_speed() {
        return rest_speed;
    }

    public void setRest_speed(double rest_speed) {
        this.rest_speed = rest_speed;
    }

    public double getRest_incline() {
        return rest_incline;
    }

    public void setRest_incline(double rest_incline) {
        this.rest_incline = rest_incline;
    }

    public int getRepetition() {
        return repetition;
    }

    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public int getVr_inx() {
        return vr_inx;
    }

    public void setVr_inx(int vr_inx) {
        this.vr_inx = vr_inx;
    }

    public boolean isVr_speed_sync() {
        return vr_speed_sync;
    }

    public void setVr_speed_sync(boolean vr_speed_sync) {
        this.vr_speed_sync = vr_speed_sync;
    }
}
