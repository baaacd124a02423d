package com.zalnetia.iot.SFunc;

import android.util.Log;

import com.zalnetia.iot.CBMain;

/**
 * The app's log, to logcat. Log never throws, so callers on worker threads (the login) can call
 * it inside their own flow.
 */
public class SLog {
    private CBMain Act;

    public SLog(CBMain Act) {
        this.Act = Act;
    }

    public void Log(String Tag, String Msg) {
        try {
            Log.i(Tag, String.valueOf(Msg));
        } catch (Throwable T) {
        }
    }
}
