package cn.rongcloud.rtc.plugin.player;

/** Stand-in for the host SDK's listener of a player's prepare, switch and restore. */
public interface IPlayerPrepareListener {
    void onCompletion();

    void onError();
}
