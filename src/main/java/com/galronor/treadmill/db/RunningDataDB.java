/*
 * One LitePal row per program segment, holding its speed and incline; the FavoriteDB with the
 * matching id reads them back through a favorite_id query.
 */
package com.galronor.treadmill.db;

import org.litepal.crud.LitePalSupport;

// 收藏程序的一段数据，favorite_id 为 FavoriteDB 的 id
public class RunningDataDB extends LitePalSupport {

    /**
     * Primary key, assigned by LitePal on save.
     */
    private int id;
    private int favorite_id;
    private double speed;
    private double incline;

    public RunningDataDB() {
    }

    public RunningDataDB(int favorite_id) {
        this.favorite_id = favorite_id;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getIncline() {
        return incline;
    }

    public void setIncline(double incline) {
        this.incline = incline;
    }
}
