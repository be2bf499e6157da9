/*
 * Describes one race room with public fields, plus getters for most of them; only room_no has a
 * setter. clone makes a shallow field-by-field copy. That is enough here because every field is an
 * int or an immutable String, so a clone shares no changeable state with the original.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 房间，房间列表每一项：{"nickname","type","duration","incline","level","peoples","status","room_no","is_creater"}
 */
public class RoomBean implements Serializable, Cloneable {
    public String nickname;  // 房间名(创建者昵称)
    public int type;         // 1:bike, 2:treadmill
    public int duration;     // 时长(分钟)
    public int incline;
    public int level;
    public int peoples;      // 人数
    public int status;       // 1:已开始
    public int room_no;
    public int is_creater;   // 1:自己创建的

    public RoomBean(String nickname, int type, int duration, int incline, int level, int peoples, int status, int room_no, int is_creater) {
        this.nickname = nickname;
        this.type = type;
        this.duration = duration;
        this.incline = incline;
        this.level = level;
        this.peoples = peoples;
        this.status = status;
        this.room_no = room_no;
        this.is_creater = is_creater;
    }

    public int getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getIncline() {
        return incline;
    }

    public int getLevel() {
        return level;
    }

    public int getPeoples() {
        return peoples;
    }

    public int getStatus() {
        return status;
    }

    public int getRoom_no() {
        return room_no;
    }

    public void setRoom_no(int room_no) {
        this.room_no = room_no;
    }

    public int getIs_creater() {
        return is_creater;
    }

    @Override
    public Object clone() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here; the catch
            // exists only to satisfy the checked exception.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Lists all nine fields, including nickname, which has no getter.
        return "RoomBean{nickname=" + nickname + ", type=" + type + ", duration=" + duration
                + ", incline=" + incline + ", level=" + level + ", peoples=" + peoples
                + ", status=" + status + ", room_no=" + room_no + ", is_creater=" + is_creater + "}";
    }
}
