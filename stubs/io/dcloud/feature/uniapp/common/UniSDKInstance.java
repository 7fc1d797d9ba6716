package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

/** Stand-in for the uni-app runtime's page instance: a module event becomes one log line, where JS would get it. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireModuleEvent(String eventName, UniModule module, Object params) {
        Log.i("UniSDKInstance", eventName + " " + JSON.toJSONString(params));
    }
}
