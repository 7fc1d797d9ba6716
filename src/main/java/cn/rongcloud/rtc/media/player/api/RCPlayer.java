/*
 * Wraps one MediaPlayer for prepare, switch and restore, which all go through open. open resets
 * the player and installs prepared and error callbacks that answer the caller's listener. It then
 * sets the path and the surface kept by the last prepare, and prepares asynchronously. start,
 * pause and release act only while the player exists. release nulls the player; after that, found
 * logs each call, start, pause and release do nothing, and the three opening calls report onError
 * at once.
 */
package cn.rongcloud.rtc.media.player.api;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * Plays one stream at a time on MediaPlayer. Built on RCPlayerEngine's worker thread, so
 * MediaPlayer's callbacks come back there.
 */
class RCPlayer {
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private SurfaceHolder mHolder;

    void prepare(String path, RCRTCBaseView videoView, int videoFps, int startOnPrepared,
                 IPlayerPrepareListener prepareListener) {
        // A null view leaves mHolder null, so setDisplay gets null and only the audio track plays;
        // switchPlaybackAddress and restore reuse whatever holder the last prepare stored.
        mHolder = videoView != null ? videoView.getHolder() : null;
        // Only a startOnPrepared of exactly 1 plays once prepared; 0 or any other value just
        // prepares and waits for start.
        open("prepare", path, startOnPrepared == 1, prepareListener);
    }

    void switchPlaybackAddress(String path, int videoFps, IPlayerPrepareListener prepareListener) {
        // Always plays once prepared, on the surface from the last prepare.
        open("switchPlaybackAddress", path, true, prepareListener);
    }

    void restore(String newPath, IPlayerPrepareListener prepareListener) {
        open("restore", newPath, true, prepareListener);
    }

    void start() {
        if (found("start")) {
            mMediaPlayer.start();
        }
    }

    void pause() {
        if (found("pause")) {
            mMediaPlayer.pause();
        }
    }

    void release() {
        if (found("release")) {
            mMediaPlayer.release();
            // The null is what found checks, so a second release only logs.
            mMediaPlayer = null;
        }
    }

    // Resets the player onto path with the view's surface; the listener hears once it is prepared.
    private void open(String name, String path, final boolean play, final IPlayerPrepareListener prepareListener) {
        if (!found(name)) {
            prepareListener.onError();
            return;
        }
        // reset returns the player to idle from any state, which setDataSource requires, so switch
        // and restore can reuse this one player.
        mMediaPlayer.reset();
        // play is fixed per call, so a prepare with startOnPrepared 0 leaves the player prepared
        // but silent until start.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (play) {
                    mp.start();
                }
                prepareListener.onCompletion();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayer." + name + ". error " + what);
                prepareListener.onError();
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(mHolder);
            // prepareAsync returns at once; the outcome reaches the listener only through the two
            // callbacks set above.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A path setDataSource cannot open, or a call made in a wrong state, ends here with
            // one onError and no prepare.
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayer." + name + ". " + e);
            prepareListener.onError();
        }
    }

    /**
     * Answers whether the player still exists, logging under the caller's name when it has been
     * released.
     */
    private boolean found(String name) {
        if (mMediaPlayer == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayer." + name + ". player is released");
        }
        return mMediaPlayer != null;
    }
}
