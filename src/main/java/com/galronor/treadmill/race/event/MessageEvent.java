/*
 * An immutable wrapper for one message string posted through EventBus; toString exposes the text
 * for logging.
 */
package com.galronor.treadmill.race.event;

/**
 * EventBus 消息：游戏 socket 收到的文本(或 "begin")
 */
public class MessageEvent {
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MessageEvent{message=" + message + "}";
    }
}
