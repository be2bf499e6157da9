/*
 * Keeps one shared websocket client for a race room and turns each incoming message into an
 * EventBus MessageEvent. The initial address is built from the current room in UserInfoMg when the
 * singleton is first created, and setUri replaces it. Callers then use createSocket and then
 * startSocketConnect. sendSocketData and closeSocketConnect work on the same client field. A
 * separate polling thread can be started and stopped through a shared flag.
 */
package com.galronor.treadmill.race.socket;

import android.content.Context;
import android.util.Log;

import com.galronor.treadmill.race.Logutil;
import com.galronor.treadmill.race.UserInfoMg;
import com.galronor.treadmill.race.event.MessageEvent;

import java.net.URI;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLinkManager implements Runnable{

    public static final String TAG = GameLinkManager.class.getSimpleName();
    private static GameLinkManager ourInstance = null;

    private Context mContext;
    private GameLinkManager(){}
    public URI uri = URI
            .create("wss://game.example/play/game?authorization=xxxx&room_no="+ UserInfoMg.getInstance().getmCurRoom().room_no);
    public RemoteWebSocketClient client;


    public static GameLinkManager getInstance() {
        if(null == ourInstance) {
            synchronized (GameLinkManager.class) {
                if(ourInstance == null){
                    ourInstance = new GameLinkManager();
                }
            }
        }
        return ourInstance;
    }

    public void setContext(Context activity) {
        mContext = activity;
    }

    private Thread mCurThread = null;
    private boolean isExitThread = false;

    public void startThread(){
        // A thread is started only while mCurThread is null, and nothing here clears it, so
        // calling this again after stopThread starts no new thread.
        if (mCurThread == null){
            mCurThread = new Thread(this);
            mCurThread.start();
            isExitThread = false;
        }
    }

    public void stopThread(){
        // run checks this flag every 100 ms, so the loop ends at its next check, not at once.
        isExitThread = true;
    }

    @Override
    public void run() {

        while(!isExitThread){

            try {
                Thread.sleep(100);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    public interface GameLinkListener {
        void startDiag();
        void closeDiag();
    }

    public GameLinkListener mGameLinkListener = null;

    public void setRemoteLister(GameLinkListener mObject) {
        this.mGameLinkListener = mObject;
    }

    public void setUri(int room_no, String authorization) {
        // Only the next createSocket uses this address; a client that already exists keeps the
        // address it was built with.
        uri = URI.create("wss://game.example/play/game?authorization="+ authorization+"&room_no="+room_no);
    }

    public void createSocket() {
        Log.d(TAG,"---createSoc1ket-----"+uri);
        // Must run before startSocketConnect, which calls connectBlocking on this field.
        client = new RemoteWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Logutil.d("-----------message------" + message);

                Log.e("RemoteWebSocketClient", message);
                try {
                // A substring test picks the format: any message containing roominfo is parsed as
                // a JSON array whose elements are only logged, and any other message must be a
                // JSON object.
                if (message.contains("roominfo")){
                    JSONArray json = new JSONArray(message);
                    Logutil.d("-----------json------" + json+" "+json.length());
                    for (int i=0;i<json.length();i++){
                        JSONObject jsonOne = json.getJSONObject(i);
                        Logutil.d("-----------jsonOne------" + jsonOne);
                    }
                }else{
                    JSONObject json = new JSONObject(message);
                    // getString throws JSONException when action is missing; the catch below only
                    // logs it, so no event is posted.
                    String resultCode =  json.getString("action");
                    if(resultCode.equals("ranking")){
                        EventBus.getDefault().post(new MessageEvent(message));
                    }else if (resultCode.equals("begin")){
                        // For begin only the action word is posted, so {"action":"begin"} yields
                        // MessageEvent("begin"); ranking and every other action post the full JSON
                        // text.
                        EventBus.getDefault().post(new MessageEvent(resultCode));
                    }else{
                        EventBus.getDefault().post(new MessageEvent(message));
                    }

                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
    }

    public void startSocketConnect() {
        try {
            // Waits on the calling thread until the connection attempt finishes; an interrupt is
            // only logged.
            client.connectBlocking();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    public void sendSocketData(String data) {
        // While the client is null or not open, the data is dropped without any error.
        if(null != client && client.isOpen()){
            Log.d(TAG,"------------ret.socketSend--------"+data);
            client.send(data);
        }
    }

    public void closeSocketConnect() {
        try {
            if(null != client) {
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The field is cleared even when close throws, so sendSocketData skips sending until
            // createSocket builds a new client.
            client = null;
        }
    }


}
