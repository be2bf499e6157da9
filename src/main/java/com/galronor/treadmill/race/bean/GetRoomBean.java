/*
 * Wraps the room list. getRooms returns the held list itself, or null if none was set.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 房间列表：{"rooms":[RoomBean, ...]}
 */
public class GetRoomBean implements Serializable {
    private List<RoomBean> rooms;

    public List<RoomBean> getRooms() {
        return rooms;
    }
}
