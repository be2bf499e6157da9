/*
 * Keeps one process-wide race session: the token, the User record, the current room and a
 * room-entry type. getInstance creates the instance lazily under the class lock. The token is
 * stored both in its own field and in the User, and only setToken keeps the two in step.
 */
package com.galronor.treadmill.race;

import com.galronor.treadmill.race.bean.RoomBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 比赛用户
 */
public class UserInfoMg {
    public static final String TAG = "UserInfoManager";
    /**
     * Room-entry values are not in declaration order: create is 1, join is 2 and created is 3.
     */
    public final static int CREATE_ROOM   = 1;
    public final static int CREATED_ROOM   = 3;
    public final static int JOIN_ROOM     = 2;



    /**
     * Retained only in source, so it is absent from class files and invisible to reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EnterRoom {
    }

    private static UserInfoMg mInstance = null;
    private User mUserInfo = null;
    private RoomBean mCurRoom = null;
    /**
     * Starts at 0, which matches none of the room-entry constants above.
     */
    public int roomType = 0;


    /**
     * The check and the creation are both inside the lock, so concurrent first calls get the same
     * instance; every call takes the lock.
     */
    public static UserInfoMg getInstance() {
        synchronized (UserInfoMg.class) {
            if (mInstance == null) {
                mInstance = new UserInfoMg();
            }
        }
        return mInstance;
    }

    private String token = null;

    public UserInfoMg() {
        // An empty User means getUserId and getNickName return null rather than throwing before a
        // real user is set.
        mUserInfo = new User();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return mUserInfo.user_id;
    }

    public String getNickName() {
        return mUserInfo.nickname;
    }


    public RoomBean getmCurRoom() {
        return mCurRoom;
    }

    public void setmCurRoom(RoomBean mCurRoom) {
        this.mCurRoom = mCurRoom;
    }

    public void setToken(String token) {
        // The token is written to both places so getToken and getmUserInfo().token agree.
        this.token = token;
        this.mUserInfo.token = token;
    }
    public User getmUserInfo() {
        return mUserInfo;
    }

    /**
     * The new User's token is not copied into the token field, so the two can differ until
     * setToken is called again.
     */
    public void setmUserInfo(User mUserInfo) {
        this.mUserInfo = mUserInfo;
    }
}
