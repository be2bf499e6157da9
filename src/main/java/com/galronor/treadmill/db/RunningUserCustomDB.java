/*
 * One LitePal row holding an incline point of a user's custom program, linked to that user through
 * user_id.
 */
package com.galronor.treadmill.db;

import org.litepal.crud.LitePalSupport;

// 用户自定义程序的一个点（每个用户 30 行，按 id 顺序）
public class RunningUserCustomDB extends LitePalSupport {

    private int id;
    private int user_id;
    private double incline;

    public RunningUserCustomDB() {
    }

    public RunningUserCustomDB(int user_id) {
        this.user_id = user_id;
    }

    public double getIncline() {
        return incline;
    }

    public void setIncline(double incline) {
        this.incline = incline;
    }
}
