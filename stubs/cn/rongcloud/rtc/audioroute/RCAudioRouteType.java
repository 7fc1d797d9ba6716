package cn.rongcloud.rtc.audioroute;

/** Stand-in for the host SDK's audio route types. */
public enum RCAudioRouteType {
    SPEAKER_PHONE,
    EARPIECE,
    HEADSET_BLUETOOTH,
    HEADSET
}
