/*
 * Sets the send contract: sendData hands straight to the subclass's doSend, which reports back
 * through SendCallback with a success flag, a notice id and any exception.
 */
package com.htc.pitroad.ai.senders;

import android.content.Context;

import com.htc.pitroad.ai.senders.data.BaseData;

public abstract class BaseSender {

    public interface SendCallback {
        void onResult(boolean result, long noticeId, Exception e);
    }

    public void sendData(Context context, BaseData data, SendCallback callback) {
        this.doSend(context, data, callback);
    }

    protected abstract void doSend(Context context, BaseData data, SendCallback callback);
}
