package cn.rongcloud.rtc.plugin.player;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;

/** Stand-in for the host SDK's player plug-in interface: the calls the host makes on RCPlayerEngine. */
public interface IPlayer {
    void prepare(String path, RCRTCBaseView videoView, int videoFps, int startOnPrepared, IPlayerPrepareListener prepareListener);

    void switchPlaybackAddress(String path, int videoFps, IPlayerPrepareListener prepareListener);

    void release();

    void start();

    void restore(String newPath, IPlayerPrepareListener prepareListener);

    void pause();

    void quitLooper();
}
