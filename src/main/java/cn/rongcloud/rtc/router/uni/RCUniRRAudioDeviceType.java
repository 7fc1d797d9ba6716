/*
 * Audio output devices reported to uni-app script, each carrying a numeric type equal to its
 * declaration position, 0 to 3.
 */
package cn.rongcloud.rtc.router.uni;

public enum RCUniRRAudioDeviceType {

    /**
     * 扬声器
     */
    SPEAKER(0),

    /**
     * 听筒
     */
    PHONE(1),

    /**
     * 蓝牙耳机
     */
    BLUETOOTH_HEADSET(2),

    /**
     * 有线耳机
     */
    WIRED_HEADSET(3);

    private final int type;

    RCUniRRAudioDeviceType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
