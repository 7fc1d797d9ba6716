package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.audioroute.RCAudioRouteType;

/** Stand-in for the host SDK's audio route listener. */
public interface IRCRTCAudioRouteListener {
    void onRouteChanged(RCAudioRouteType currentType);

    void onRouteSwitchFailed(RCAudioRouteType currentType, RCAudioRouteType switchFailedType);
}
