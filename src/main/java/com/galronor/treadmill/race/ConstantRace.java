/*
 * Holds the race feature's shared constants: seven message codes, REST endpoint URLs built from
 * one base URL, an avatar image path, the JSON media type for OkHttp request bodies, and string
 * keys and values. The message codes and the URLs are declared in matching order, so each code
 * sits beside the endpoint with the same name.
 */
package com.galronor.treadmill.race;

import okhttp3.MediaType;

public class ConstantRace {
    /**
     * Codes run consecutively from 257 to 263, one for each endpoint below in the same order.
     */
    public final static int MSG_USER_REG = 257;
    public final static int MSG_USER_LOGIN = 258;
    public final static int MSG_GAME_ROOMS = 259;
    public final static int MSG_CREATE_ROOM = 260;
    public final static int MSG_JOIN_ROOM_NO = 261;
    public final static int MSG_CLOSE_ROOM_NO = 262;
    public final static int MSG_READYGO_ROOM_NO = 263;

    public static final String BaseUrl = "https://api.race-server.example/restapi/";

    public final static String post_userRegUrl = BaseUrl + "users/register";
    public final static String put_usersLoginUrl = BaseUrl + "users/login";
    public final static String get_game_rooms = BaseUrl + "game/rooms";
    public final static String post_create_room = BaseUrl + "game/create/room";
    /**
     * These three URLs end in a slash so an identifier can be appended, e.g. put_join_room_no + 12
     * gives ".../game/join/room/12".
     */
    public final static String put_join_room_no = BaseUrl + "game/join/room/";
    public final static String put_close_room_no = BaseUrl + "game/close/room/";
    public final static String put_readygo_room_no = BaseUrl + "game/readygo/";

    /**
     * Not final, unlike the other constants, so any code can reassign it at runtime.
     */
    public static String IMAGE_FILE_PATH = "images/avatars/";

    /**
     * Declares UTF-8 explicitly so JSON bodies are encoded and labelled consistently.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String CODE = "code";
    public static final String ACTION ="action";
    public static final String SCORE = "score";
    public final static String NOTICE = "notice";
    public final static String ROOMNOTCLOSE = "RoomNotClose";
    public final static String CLOSEROOM = "closeroom";
    public final static String READYGO = "readygo";
    public final static String BEGIN = "begin";
    public final static String GAMEOVER = "gameover";
    public final static String QUITGAME = "quitgame";
    public final static String QUITROOM = "quitroom";
    public final static String RANKING = "ranking";
    public final static String ROOMINFO = "roominfo";
}
