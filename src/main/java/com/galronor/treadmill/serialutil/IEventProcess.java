package com.galronor.treadmill.serialutil;

import android.os.Message;

/**
 * Callback for main-controller events, error handling, and access to the handler that delivers
 * messages.
 */
public interface IEventProcess {
    // 主控消息事件
    void onCmdEvent(Message msg);

    // 获取消息处理器
    CmdMsgHandler getCmdMsgHandler();

    // 错误事件处理
    void errorEventPro(int type);

}
