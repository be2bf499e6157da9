/*
 * An abstract subclass that only passes the server URI up, so all socket behaviour comes from the
 * parent class.
 */
package com.galronor.treadmill.race.socket;

import java.net.URI;

/**
 * 游戏 socket 客户端，与远程诊断共用 dotars.RemoteWebSocketClient
 */
public abstract class RemoteWebSocketClient extends com.galronor.treadmill.dotars.RemoteWebSocketClient {

    public RemoteWebSocketClient(URI serverUri) {
        super(serverUri);
    }
}
