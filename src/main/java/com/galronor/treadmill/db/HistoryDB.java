/*
 * Holds one user's workout totals as a LitePal-managed row: lifetime time, distance, calories,
 * elevation gain and steps, plus a parallel set of "recent" values. Because it extends
 * LitePalSupport, instances are saved and loaded through LitePal, which maps each field to a
 * column. The accessors only read and write the fields and do no arithmetic, so any adding up of
 * sessions happens in the callers.
 */
package com.galronor.treadmill.db;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class HistoryDB extends LitePalSupport {

    /**
     * The unique constraint lets the table hold at most one row per user id, so the database
     * rejects a second row with the same id.
     */
    @Column(unique = true)
    private int user_id;

    /**
     * The "0" column default is declared only on the four lifetime totals; the recent values and
     * both step counts have no declared column default, though as Java fields they all start at 0.
     */
    @Column(defaultValue = "0")
    private long total_time;
    @Column(defaultValue = "0")
    private double total_distance;
    @Column(defaultValue = "0")
    private double total_calories;
    @Column(defaultValue = "0")
    private double elevation_gain;

    private long recent_total_time;
    private double recent_total_distance;
    private double recent_total_calories;
    private double recent_elevation_gain;

    private int recent_total_steps;
    private int total_steps;

    /**
     * LitePal creates instances by reflection when it reads rows back, which needs this
     * no-argument constructor.
     */
    public HistoryDB() {
    }

    public HistoryDB(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Unlike the other accessors, this pair uses camel case (getUserId) while still backing the
     * user_id column.
     */
    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public long getRecent_total_time() {
        return recent_total_time;
    }

    public void setRecent_total_time(long recent_total_time) {
        this.recent_total_time = recent_total_time;
    }

    public double getRecent_total_distance() {
        return recent_total_distance;
    }

    public void setRecent_total_distance(double recent_total_distance) {
        this.recent_total_distance = recent_total_distance;
    }

    public double getRecent_total_calories() {
        return recent_total_calories;
    }

    public void setRecent_total_calories(double recent_total_calories) {
        this.recent_total_calories = recent_total_calories;
    }

    public double getRecent_elevation_gain() {
        return recent_elevation_gain;
    }

    public void setRecent_elevation_gain(double recent_elevation_gain) {
        this.recent_elevation_gain = recent_elevation_gain;
    }

    public long getTotal_time() {
        return total_time;
    }

    public void setTotal_time(long total_time) {
        this.total_time = total_time;
    }

    public double getTotal_distance() {
        return total_distance;
    }

    public void setTotal_distance(double total_distance) {
        this.total_distance = total_distance;
    }

    public double getTotal_calories() {
        return total_calories;
    }

    public void setTotal_calories(double total_calories) {
        this.total_calories = total_calories;
    }

    public double getElevation_gain() {
        return elevation_gain;
    }

    public void setElevation_gain(double elevation_gain) {
        this.elevation_gain = elevation_gain;
    }

    public int getRecent_total_steps() {
        return recent_total_steps;
    }

    public void setRecent_total_steps(int recent_total_steps) {
        this.recent_total_steps = recent_total_steps;
    }

    public int getTotal_steps() {
        return total_steps;
    }

    public void setTotal_steps(int total_steps) {
        this.total_steps = total_steps;
    }
}
