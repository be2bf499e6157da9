/*
 * Holds the server URI for a Java-WebSocket client and logs the URI and the handshake HTTP status
 * when the connection opens.
 */
package com.galronor.treadmill.dotars;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket 客户端(Java-WebSocket)。使用者实现 onMessage、onClose、onError；打开时只记录日志
 */
public abstract class RemoteWebSocketClient extends WebSocketClient {
    public static final String TAG = "RemoteWebSocketClient";

    public RemoteWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "onOpen " + getURI() + " status " + handshakedata.getHttpStatus());
    }
}
