/*
 * Exposes three script-callable methods that start, reset and stop audio-route tracking on the
 * shared RCRTCAudioRouteManager. Each returns 0 on success, or -1 when isInitialized is not in the
 * state it needs. While tracking is on, route changes and failed switches are sent to script as
 * module events carrying device numbers.
 */
package cn.rongcloud.rtc.router.uni;

import android.util.Log;

import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioRouteListener;
import cn.rongcloud.rtc.audioroute.RCAudioRouteType;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class RCUniRTCRouterModule extends UniModule {

    private static final String TAG = "RCUniRTCRouterModule";

    boolean isInitialized = false;

    @UniJSMethod(uiThread = false)
    public int startAudioRouteing() {
        Log.i(TAG, "startAudioRouteing");

        // A second start without a stop returns -1 and does not register the listener again.
        if (isInitialized) return -1;
        // initialize audio router
        RCRTCAudioRouteManager.getInstance().setOnAudioRouteChangedListener(new IRCRTCAudioRouteListener() {
            @Override
            public void onRouteChanged(RCAudioRouteType currentType) {
                JSONObject data = new JSONObject();
                // ordinal() is sent instead of getType(), and the two agree only because the enum
                // declares its values in order 0 to 3; for example, HEADSET maps to WIRED_HEADSET
                // and is sent as type 3.
                data.put("type", toAudioDeviceType(currentType).ordinal());
                sendEvent("RCUniRTCRouter-onAudioDeviceRouted", data);
            }

            @Override
            public void onRouteSwitchFailed(RCAudioRouteType currentType, RCAudioRouteType switchFailedType) {
                JSONObject data = new JSONObject();
                data.put("currentType", toAudioDeviceType(currentType).ordinal());
                data.put("failedType", toAudioDeviceType(switchFailedType).ordinal());
                sendEvent("RCUniRTCRouter-onAudioDeviceRouteFailed", data);
            }
        });
        // The listener is registered before init, and on stop it is cleared before unInit.
        RCRTCAudioRouteManager.getInstance().init(mUniSDKInstance.getContext());
        isInitialized = true;
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public int resetAudioRouteingState() {
        Log.i(TAG, "resetAudioRouteingState");

        if (!isInitialized) return -1;
        RCRTCAudioRouteManager.getInstance().resetAudioRouteState();
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public int stopAudioRouteing() {
        Log.i(TAG, "stopAudioRouteing");

        if (!isInitialized) return -1;
        RCRTCAudioRouteManager.getInstance().setOnAudioRouteChangedListener(null);
        RCRTCAudioRouteManager.getInstance().unInit();
        isInitialized = false;
        return 0;
    }

    private void sendEvent(String eventName,JSONObject params) {
        mUniSDKInstance.fireModuleEvent(eventName,this,params);
    }

    /**
     * Maps the four known route types one to one and falls back to PHONE for any other value.
     */
    RCUniRRAudioDeviceType toAudioDeviceType(RCAudioRouteType type) {
        switch (type) {
            case SPEAKER_PHONE: {
                return RCUniRRAudioDeviceType.SPEAKER;
            }
            case EARPIECE: {
                return RCUniRRAudioDeviceType.PHONE;
            }
            case HEADSET_BLUETOOTH: {
                return RCUniRRAudioDeviceType.BLUETOOTH_HEADSET;
            }
            case HEADSET: {
                return RCUniRRAudioDeviceType.WIRED_HEADSET;
            }
        }
        return RCUniRRAudioDeviceType.PHONE;
    }
}
