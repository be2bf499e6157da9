/*
 * Runs the race lobby screen: it polls a room list over HTTP every ten seconds, lets the user
 * create a room or pick one, and then opens a game socket for that room. Three layouts share one
 * spot on screen (lobby, create form, start/join panel), and click handling moves between them by
 * toggling visibility. HTTP replies arrive in onSuccess keyed by request codes 259 (list), 260
 * (create) and 261 (join), and they store the chosen room and role in UserInfoMg, which initSocket
 * then reads. Socket messages come back as EventBus events: "begin" launches the running screen
 * through startRunning, and "notice" messages are added to a timestamped tip list.
 */
package com.galronor.treadmill.race.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.race.ConstantRace;
import com.galronor.treadmill.race.Logutil;
import com.galronor.treadmill.race.OkHttp.OkHttpCallBack;
import com.galronor.treadmill.race.OkHttp.OkHttpHelper;
import com.galronor.treadmill.race.UserInfoMg;
import com.galronor.treadmill.race.bean.ActionBean;
import com.galronor.treadmill.race.bean.ActionMsgBean;
import com.galronor.treadmill.race.bean.CodeBean;
import com.galronor.treadmill.race.bean.CreateBean;
import com.galronor.treadmill.race.bean.GetRoomBean;
import com.galronor.treadmill.race.bean.RoomBean;
import com.galronor.treadmill.race.event.MessageEvent;
import com.galronor.treadmill.race.socket.GameLinkManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.RaceRunningActivity1;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.widget.SelfTextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionRelatedActivity extends BaseRaceActivity implements OkHttpCallBack {

    /**
     * onSuccess fills in this object's room number from the 260 reply and stores a clone in
     * UserInfoMg, so createRoom must set it before that reply arrives.
     */
    private RoomBean curRoom; //当前创建房间的临时对象，创建成功后，设置给UserInfoMg
    /**
     * initRooms clears and refills this same list on each list reply, and the item click handler
     * indexes it by list position, so it must stay the adapter's backing list.
     */
    private List<RoomBean> roomList = new ArrayList<RoomBean>();
    private SelfTextView btn_create, btn_gen_room;

    ListView listView;  //大厅游戏列表
    SelfTextView btn_join_game, btn_start_game; //加入游戏 开始游戏

    SelfTextView btn_logout;
    /**
     * Set by the radio group listener and passed to createRoom; it stays 1 until the group reports
     * a change.
     */
    int type = 1; //类型（1:bike，2:treadmill）
    RelativeLayout layout_select, layout_create_info, layout_start_room; //大厅，创建房间，开始游戏按钮布局，在同一位置谁显示谁
    EditText tv_room_name, tv_time, tv_incline, tv_level, tv_person_num;
    ListView txt_game_tip;
    RadioButton rb_bike, rb_treadmill;
    RadioGroup tv_type;

    private ArrayAdapter<String> tipAdapter;
    String tipInfo = "";
    Gson gson = new Gson();

    /**
     * Message code for the polling handler, which reposts it to itself after each run.
     */
    public final int MSG_PROC_REFRESH_ROOM_LIST = 1006;

    /**
     * Collects every notice line for the life of the activity; entries are only ever added, and
     * each notice wraps this whole list in a fresh adapter.
     */
    private List<String> tipData = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // startRunning sets the same run mode again before it launches the run screen.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_RACES_5K.ordinal();
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; without it, socket messages posted as MessageEvent
        // never reach onMessageEvent.
        EventBus.getDefault().register(this);

        // init already fetches the list once, so the first poll waits ten seconds.
        mListHandler.sendEmptyMessageDelayed(MSG_PROC_REFRESH_ROOM_LIST, 10 * 1000);
    }

    /**
     * Self-rescheduling poll: each message fetches the list only while isCurAct is true, then
     * reposts itself ten seconds later either way, so the loop runs until onDestroy removes
     * pending messages. The no-argument Handler binds to the looper of the thread that creates it,
     * the main thread here.
     */
    public Handler mListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROC_REFRESH_ROOM_LIST:
                    if (isCurAct) getRoomList();
                    sendEmptyMessageDelayed(MSG_PROC_REFRESH_ROOM_LIST, 10 * 1000);
                    break;
            }
        }
    };

    @Override
    public int setLayout() {
        return R.layout.activity_competitionrelated;
    }

    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Back always clears and hides the tip list and re-enables both action buttons, then
            // steps up one level: from the lobby it closes the screen, from the room panel it
            // leaves the socket room, and from the create form it returns to the lobby.
            case R.id.btn_back:
                shortDownPop();
                tipAdapter = new ArrayAdapter<String>(CompetitionRelatedActivity.this, android.R.layout.simple_list_item_1, new ArrayList<String>());
                txt_game_tip.setAdapter(tipAdapter);
                tipAdapter.notifyDataSetChanged();
                txt_game_tip.setVisibility(View.GONE);
                btn_start_game.setEnabled(true);
                btn_join_game.setEnabled(true);
                if (layout_select.getVisibility() == View.VISIBLE) {
                    this.finish();
                    break;
                }
                if (layout_select.getVisibility() == View.GONE && layout_start_room.getVisibility() == View.VISIBLE) {

                    // 非房主发送退出房间，房主发送关闭房间
                    if (UserInfoMg.getInstance().roomType == 2) {

                        GameLinkManager.getInstance().sendSocketData(new Gson().toJson(new ActionBean("quitroom")));
                        // The action is sent before the connection is closed, in that order.
                        GameLinkManager.getInstance().closeSocketConnect();
                    } else {
                        GameLinkManager.getInstance().sendSocketData(new Gson().toJson(new ActionBean("closeroom")));
                        GameLinkManager.getInstance().closeSocketConnect();
                    }

                    layout_select.setVisibility(View.VISIBLE);
                    layout_start_room.setVisibility(View.GONE);
                    break;
                }
                if (layout_select.getVisibility() == View.GONE && layout_create_info.getVisibility() == View.VISIBLE) {
                    layout_select.setVisibility(View.VISIBLE);
                    layout_create_info.setVisibility(View.GONE);
                    break;
                }

                break;
            case R.id.btn_create:
                layout_select.setVisibility(View.GONE);
                layout_create_info.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_gen_room:
                // A room is only requested when all five fields have text; otherwise the tap does
                // nothing. The four numeric fields are read with Integer.parseInt, so they must
                // hold plain integers.
                if (!tv_room_name.getText().toString().isEmpty()
                        && !tv_time.getText().toString().isEmpty()
                        && !tv_incline.getText().toString().isEmpty()
                        && !tv_level.getText().toString().isEmpty()
                        && !tv_person_num.getText().toString().isEmpty()) {
                    createRoom(tv_room_name.getText().toString(),
                            type,
                            Integer.parseInt(tv_time.getText().toString()),
                            Integer.parseInt(tv_incline.getText().toString()),
                            Integer.parseInt(tv_level.getText().toString()),
                            Integer.parseInt(tv_person_num.getText().toString()));
                }
                break;
            case R.id.btn_join_game:
                // Only non-owners send the 261 join request; onSuccess opens the socket when it
                // succeeds. Both buttons are disabled to block repeated taps until Back enables
                // them again.
                if (UserInfoMg.getInstance().roomType == 2) {
                    joinNumber(String.valueOf(UserInfoMg.getInstance().getmCurRoom().room_no));
                }
                btn_start_game.setEnabled(false);
                btn_join_game.setEnabled(false);
                break;
            case R.id.btn_start_game:


                //房主发去开始指令然后等待服务器反馈
                if (UserInfoMg.getInstance().roomType == 1 || UserInfoMg.getInstance().roomType == 3) {
                    ActionBean actionBean = new ActionBean("readygo");
                    String json = gson.toJson(actionBean);
                    GameLinkManager.getInstance().sendSocketData(json);
                } else if (UserInfoMg.getInstance().roomType == 2) {

                }
                btn_start_game.setEnabled(false);
                btn_join_game.setEnabled(false);
                // The tip list is cleared and shown here because onMessageEvent only refreshes it
                // while it is visible.
                tipAdapter = new ArrayAdapter<String>(CompetitionRelatedActivity.this, android.R.layout.simple_list_item_1, new ArrayList<String>());
                txt_game_tip.setAdapter(tipAdapter);
                tipAdapter.notifyDataSetChanged();
                txt_game_tip.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_logout:
                // The token is cleared before the screen closes.
                UserInfoMg.getInstance().setToken(null);
                finish();
                break;
        }
    }

    @Override
    public void init() {
        // listView is looked up before the first getRoomList call, since the reply fills it
        // through initRooms.
        listView = (ListView) findViewById(R.id.list_view);
        getRoomList();
        btn_create = (SelfTextView) findViewById(R.id.btn_create);
        layout_select = (RelativeLayout) findViewById(R.id.layout_select);
        btn_logout = (SelfTextView) findViewById(R.id.btn_logout);

        layout_create_info = (RelativeLayout) findViewById(R.id.layout_create_info);
        btn_gen_room = (SelfTextView) findViewById(R.id.btn_gen_room);
        tv_room_name = (EditText) findViewById(R.id.tv_room_name);
        tv_type = (RadioGroup) findViewById(R.id.tv_type);
        rb_bike = (RadioButton) findViewById(R.id.rb_bike);
        rb_treadmill = (RadioButton) findViewById(R.id.rb_treadmill);
        tv_time = (EditText) findViewById(R.id.tv_time);
        tv_incline = (EditText) findViewById(R.id.tv_incline);
        tv_level = (EditText) findViewById(R.id.tv_level);
        tv_person_num = (EditText) findViewById(R.id.tv_person_num);

        layout_start_room = (RelativeLayout) findViewById(R.id.layout_start_room);
        txt_game_tip = (ListView) findViewById(R.id.txt_game_tip);
        btn_start_game = (SelfTextView) findViewById(R.id.btn_start_game);
        btn_join_game = (SelfTextView) findViewById(R.id.btn_join_game);
    }

    @Override
    public void setInfo() {
        super.setInfo();
    }

    @Override
    public void setListener() {
        btn_logout.setOnClickListener(this);
        btn_create.setOnClickListener(this);
        btn_gen_room.setOnClickListener(this);
        btn_start_game.setOnClickListener(this);
        btn_join_game.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //房间列表点击，自己创建的房间可直接进入
                RoomBean room = roomList.get(position);
                // A clone is stored rather than the list entry itself, so the selected room does
                // not depend on roomList, which each refresh rebuilds.
                UserInfoMg.getInstance().setmCurRoom((RoomBean) room.clone());
                Log.d(TAG, "=============1=====" + room.getIs_creater() + " position " + position);
                // is_creater 1 marks the user's own room: role 3, start button, and the socket
                // opens at once; if its status is already 1 the run screen starts straight away.
                // Other rooms get role 2 and the join button, and their socket opens only after
                // the join request succeeds.
                if (room.getIs_creater() == 1) {
                    UserInfoMg.getInstance().roomType = 3;

                    btn_join_game.setVisibility(View.GONE);
                    btn_start_game.setVisibility(View.VISIBLE);
                    layout_create_info.setVisibility(View.GONE);
                    layout_select.setVisibility(View.GONE);
                    layout_start_room.setVisibility(View.VISIBLE);
                    Log.d(TAG, "=============2=====" + room.getIs_creater());
                    initSocket();

                    if (room.getStatus() == 1) {
                        //房间已經开始
                        startRunning();
                    }
                } else {
                    UserInfoMg.getInstance().roomType = 2;//非房主
                    btn_join_game.setVisibility(View.VISIBLE);
                    btn_start_game.setVisibility(View.GONE);
                    layout_select.setVisibility(View.GONE);
                    layout_start_room.setVisibility(View.VISIBLE);
                    Log.d(TAG, "=============3====" + room.getIs_creater());
                }
            }
        });

        // Maps the two radio buttons to type 1 and 2 for createRoom.
        tv_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_bike:
                        type = 1;
                        break;
                    case R.id.rb_treadmill:
                        type = 2;
                        break;
                }
            }
        });

        tv_room_name.setOnClickListener(this);
        tv_room_name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                // Each of the five field watchers moves the cursor to the end of the text after
                // any change.
                tv_room_name.setSelection(tv_room_name.getText().toString().length());
            }
        });

        tv_time.setOnClickListener(this);
        tv_time.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                tv_time.setSelection(tv_time.getText().toString().length());
            }
        });

        tv_incline.setOnClickListener(this);
        tv_incline.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                tv_incline.setSelection(tv_incline.getText().toString().length());
            }
        });

        tv_level.setOnClickListener(this);
        tv_level.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                tv_level.setSelection(tv_level.getText().toString().length());
            }
        });

        tv_person_num.setOnClickListener(this);
        tv_person_num.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                tv_person_num.setSelection(tv_person_num.getText().toString().length());
            }
        });
    }

    @Override
    public void reFlashLineChart() {
    }

    @Override
    public void setRunInfo() {
    }

    /**
     * Keeps startRunning from opening the run screen twice, for example when "begin" arrives more
     * than once; onActivityResult clears it when the run screen returns.
     */
    private boolean isRunning = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isRunning = false;
    }

    @Override
    void startRunning() {
        // A second call while a run is open returns here without doing anything.
        if (isRunning) {
            return;
        }
        isRunning = true;
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_RACES_5K.ordinal();
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        // Age and weight are fixed at 30 and 75. Run time is the room duration in minutes times
        // 60; for example, a 20-minute room gives 1200.
        UserInfoManager.getInstance().setmRunAge(30);
        UserInfoManager.getInstance().setmRunWeight(75);
        UserInfoManager.getInstance().setmRunTime(UserInfoMg.getInstance().getmCurRoom().duration * 60);

        float[] mLevelList = new float[30];
        // Copies the first 30 level values of this run mode's table row into a new array, so the
        // table row itself is not handed out; the row must hold at least 30 values.
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
        RunningDataManager.getInstance().levelArray = mLevelList;

        // Started for a result so that onActivityResult runs and resets isRunning when the race
        // screen closes.
        IntentUtils.leftAnimStartActivityForResult(this, new Intent(this, RaceRunningActivity1.class), false);

    }

    /**
     * Shows every character as '*' while keeping the source length; subSequence returns the
     * source's own characters, not masked ones.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                return '*'; // This is the important part
            }

            public int length() {
                return mSource.length();
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }

    /**
     * GET with request code 259; onSuccess passes a non-empty reply to initRooms.
     */
    public void getRoomList() {
        // 259: 获取房间列表
        OkHttpHelper.get(259, "https://api.treadrace.example/restapi/game/rooms", UserInfoMg.getInstance().getToken(), "CompetitionRelatedActivity", this);
    }

    private void createRoom(String name, int type, int duration, int incline, int level, int people) {
        // Matching the initRooms constructor order, this room starts with status 0, room number 0
        // and is_creater 1. The room number is filled in from the 260 reply.
        curRoom = new RoomBean(name, type, duration, incline, level, people, 0, 0, 1);
        Gson gson = new Gson();
        // The request body carries only the five numeric settings; the room name is kept in
        // curRoom alone.
        CreateBean mCreateBean = new CreateBean(type, duration, incline, level, people);
        final String json = gson.toJson(mCreateBean);
        RequestBody body = RequestBody.create(ConstantRace.JSON, json);

        // 260: 创建房间
        OkHttpHelper.post(260, "https://api.treadrace.example/restapi/game/create/room", body, UserInfoMg.getInstance().getToken(), "CreateRoom", this);
    }


    @Override
    public void onFailureStr(int msgWhat, Call call, String finalRetStr, IOException e) {
        // Both failure callbacks only show a toast; the polling loop keeps retrying the list on
        // its own schedule.
        Toast.makeText(this, finalRetStr, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int msgWhat, Call call, IOException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onSuccess(int msgWhat, Call call, String finalRetStr) {
        try {
            if (msgWhat == 259) {

                // An empty body keeps the current list as it is.
                if (!finalRetStr.isEmpty()) {
                    Gson gson = new Gson();
                    GetRoomBean ret = gson.fromJson(finalRetStr, GetRoomBean.class);
                    for (RoomBean bean : ret.getRooms()) {
                        Log.d("--GetRoomList----------", bean.toString());
                    }
                    initRooms(ret);
                }
            } else if (msgWhat == 260) {
                // A "RoomNotClose" reply carries the open room's number in its message field (a
                // message of "57" gives room 57). The user becomes owner role 3, the socket opens,
                // and the run screen starts without a prompt.
                if (finalRetStr.contains("RoomNotClose")) {
                    //已经有未关闭的房间
                    Gson gson = new Gson();
                    CodeBean ret1 = gson.fromJson(finalRetStr, CodeBean.class);
                    int room = Integer.parseInt(ret1.getMessage());
                    curRoom.setRoom_no(room);

                    //不弹出提示，直接加入房间
                    UserInfoMg.getInstance().roomType = 3;
                    UserInfoMg.getInstance().setmCurRoom((RoomBean) curRoom.clone());
                    Logutil.d("------------CREATED_ROOM----------" + room);
                    initSocket();
                    startRunning();

                } else {
                    // On a normal create reply, room_no is read as a string and parsed. Role 1 is
                    // stored before onCreateSuccess, because initSocket reads the current room
                    // from UserInfoMg.
                    JSONObject retJson = new JSONObject(finalRetStr);
                    int room = Integer.parseInt(retJson.getString("room_no"));
                    curRoom.setRoom_no(room);
                    UserInfoMg.getInstance().roomType = 1;
                    UserInfoMg.getInstance().setmCurRoom((RoomBean) curRoom.clone());
                    Logutil.d("------------MSG_CREATE_ROOM----------" + room);
                    //进行socket连接
                    onCreateSuccess();
                }
            } else if (msgWhat == 261) {
                //加入房间成功，进行socket连接
                initSocket();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies each reply entry into a fresh RoomBean and sets a new adapter each time. roomList is
     * cleared in place so that click positions match the rows shown.
     */
    private void initRooms(GetRoomBean rooms) {
        roomList.clear();
        for (RoomBean item : rooms.getRooms()) {
            RoomBean bean = new RoomBean(item.nickname, item.type, item.duration, item.incline, item.level, item.peoples, item.status, item.room_no, item.is_creater);
            roomList.add(bean);
        }
        FruitAdapter adapter = new FruitAdapter(CompetitionRelatedActivity.this, R.layout.listroom, roomList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Switches to the owner's start panel for a newly created room and opens its socket. A room
     * created for one person has its start button disabled here; Back enables it again.
     */
    private void onCreateSuccess() {
        btn_join_game.setVisibility(View.GONE);
        btn_start_game.setVisibility(View.VISIBLE);
        if (UserInfoMg.getInstance().getmCurRoom().getPeoples() == 1)
        {
            btn_start_game.setEnabled(false);
        }

        tipAdapter = new ArrayAdapter<String>(CompetitionRelatedActivity.this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        txt_game_tip.setAdapter(tipAdapter);
        tipAdapter.notifyDataSetChanged();
        txt_game_tip.setVisibility(View.VISIBLE);

        layout_create_info.setVisibility(View.GONE);
        layout_select.setVisibility(View.GONE);
        layout_start_room.setVisibility(View.VISIBLE);
        initSocket();
    }

    /**
     * PUT with request code 261 and no body; the room number is appended to the path.
     */
    private void joinNumber(String room_no) {
        // 261: 加入房间
        OkHttpHelper.put(261, "https://api.treadrace.example/restapi/game/join/room/" + room_no, null, UserInfoMg.getInstance().getToken(), "CompetitionRelatedActivity", this);
    }

    /**
     * PUT with request code 262; onSuccess has no branch for 262, so its reply is not acted on.
     */
    private void closeRoom(String room) {
        Logutil.d("---------closeRoom---------" + room);
        // 262: 关闭房间
        OkHttpHelper.put(262, "https://api.treadrace.example/restapi/game/close/room/" + room, null, UserInfoMg.getInstance().getToken(), "CompetitionRelatedActivity", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removes pending poll messages, which ends the self-rescheduling loop.
        mListHandler.removeMessages(MSG_PROC_REFRESH_ROOM_LIST);
    }

    /**
     * Delivered on the main thread. "begin" must match exactly, while any message containing
     * "notice" is parsed as JSON into ActionMsgBean and added with a timestamp.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent message) {
        if (message.getMessage().equals("begin")) {
            //服务器发送开始指令
            startRunning();
        } else if((message.getMessage().contains("notice"))){
            Gson gson = new Gson();
            ActionMsgBean ret = gson.fromJson(message.getMessage(), ActionMsgBean.class);
            tipData.add("time:"+df.format(new Date())+" "+ret.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (txt_game_tip.getVisibility() == View.VISIBLE) {
                        // A new adapter wraps tipData each time. While the list is hidden, the
                        // line stays in tipData and shows up with the next visible update.
                        tipAdapter = new ArrayAdapter<String>(CompetitionRelatedActivity.this, android.R.layout.simple_list_item_1, tipData);

                        txt_game_tip.setAdapter(tipAdapter);
                        tipAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Closes any earlier connection first, then builds the URI from the current room number and
     * token, so setmCurRoom must run before this. After that it creates and starts the socket, in
     * that order.
     */
    public void initSocket() {
        GameLinkManager.getInstance().closeSocketConnect();
        GameLinkManager.getInstance().setUri(UserInfoMg.getInstance().getmCurRoom().room_no, UserInfoMg.getInstance().getToken());
        GameLinkManager.getInstance().createSocket();
        GameLinkManager.getInstance().startSocketConnect();


    }

    /**
     * Formats notice timestamps; it is used only from onMessageEvent on the main thread.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
