package cn.rongcloud.rtc.utils;

import android.util.Log;

/** Stand-in for the host SDK's error reporter: each report is one error line in the log. */
public class ReportUtil {
    public enum TAG {
        PLAYER_STATE
    }

    public static void libError(TAG tag, String key, Object value) {
        Log.e("ReportUtil", tag + " " + key + ": " + value);
    }
}
