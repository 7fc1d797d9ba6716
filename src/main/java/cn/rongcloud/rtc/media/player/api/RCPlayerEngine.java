/*
 * Wraps an RCPlayer so that every playback call runs on one dedicated work thread. Each public
 * method checks the work handler, then posts a task that forwards the call to the player and
 * passes its listener results back to the caller. The player is itself created by the first task
 * the constructor posts. Because a Looper runs posts in order, every later task finds it already
 * built. A second quality thread receives a runnable scheduled one second after each successful
 * prepare, switch or restore, and quitLooper stops both threads.
 */
package cn.rongcloud.rtc.media.player.api;

import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class RCPlayerEngine implements IPlayer {
    private static final String TAG = "RCPlayerEngine";
    private Handler mHandler;
    /**
     * Read and written only on the work thread, and null until the constructor's posted task has
     * run.
     */
    private RCPlayer mPlayer;
    private AtomicInteger mCount = null;
    private Handler mQualityHandler;
    /**
     * Delay before the quality runnable runs after a successful operation: 1 * 1000 = 1000 ms.
     */
    private int delayMillis = 1 * 1000;
    /**
     * A single shared instance, so that removeCallbacks in switchPlaybackAddress cancels whatever
     * prepare, switch or restore scheduled.
     */
    private Runnable mQualityRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    public RCPlayerEngine() {
        HandlerThread workThread = new HandlerThread("RCPlayerThread_Work");
        workThread.start();
        mHandler = new Handler(workThread.getLooper());
        // The player is created on the work thread rather than inline so that all RCPlayer access
        // stays on that thread. A method called right after construction posts behind this task
        // and so sees mPlayer set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayer = new RCPlayer();
            }
        });
        mCount = new AtomicInteger(0);


        // A separate thread, so the delayed quality runnable does not queue behind player tasks on
        // the work thread.
        HandlerThread qualityThread = new HandlerThread("RCPlayerThread_Quality");
        qualityThread.start();
        mQualityHandler = new Handler(qualityThread.getLooper());
    }

    @Override
    public void prepare(final String path, final RCRTCBaseView videoView, final int videoFps , final int startOnPrepared,
                        final IPlayerPrepareListener prepareListener) {
        // Even though nothing is queued, the caller still gets onError here, after the report.
        if (mHandler == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.prepare. handler is empty");
            if (prepareListener != null) {
                prepareListener.onError();
            }
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the player is missing, the caller gets onError after the report, as in the
                // handler guard.
                if (mPlayer != null) {
                    mPlayer.prepare(path, videoView, videoFps , startOnPrepared, new IPlayerPrepareListener() {
                        @Override
                        public void onCompletion() {
                            if (mQualityHandler != null) {
                                // The quality runnable is scheduled 1000 ms later before the
                                // caller is told, which is the reverse of the order used in
                                // switchPlaybackAddress and restore.
                                mQualityHandler.postDelayed(mQualityRunnable, delayMillis);
                            }
                            if (prepareListener != null) {
                                prepareListener.onCompletion();
                            }
                        }

                        @Override
                        public void onError() {
                            if (prepareListener != null) {
                                prepareListener.onError();
                            }
                        }
                    });
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.prepare. player is empty");
                    if (prepareListener != null) {
                        prepareListener.onError();
                    }
                }
            }
        });
    }

    @Override
    public void switchPlaybackAddress(final String path, final int videoFps , final IPlayerPrepareListener prepareListener) {
        if (mHandler == null) {
            if (prepareListener != null) {
                prepareListener.onError();
            }
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.switchPlaybackAddress. handler is empty");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    // Drops any pending quality run from an earlier prepare, switch or restore
                    // before the address changes. It is rescheduled only when the switch
                    // completes, so a failed switch leaves none pending.
                    if (mQualityHandler != null) {
                        mQualityHandler.removeCallbacks(mQualityRunnable);
                    }
                    mPlayer.switchPlaybackAddress(path, videoFps , new IPlayerPrepareListener() {
                        @Override
                        public void onCompletion() {
                            if (prepareListener != null) {
                                prepareListener.onCompletion();
                            }
                            if (mQualityHandler != null) {
                                mQualityHandler.postDelayed(mQualityRunnable, delayMillis);
                            }
                        }

                        @Override
                        public void onError() {
                            if (prepareListener != null) {
                                prepareListener.onError();
                            }
                        }
                    });
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.switchPlaybackAddress. player is empty");
                    if (prepareListener != null) {
                        prepareListener.onError();
                    }
                }
            }
        });
    }

    /**
     * Releases the player but leaves both threads running; quitLooper is what stops them.
     */
    @Override
    public void release() {
        if (mHandler == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.release. handler is empty");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.release();
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.release. player is empty");
                }
            }
        });
    }

    /**
     * Takes no listener, so a missing handler or player shows up only as a report.
     */
    @Override
    public void start() {
        if (mHandler == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.start. handler is empty");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.start();
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.start. player is empty");
                }
            }
        });
    }

    /**
     * Unlike prepare and switchPlaybackAddress, a missing handler or player here is only reported,
     * and prepareListener is not called.
     */
    @Override
    public void restore(final String newPath, final IPlayerPrepareListener prepareListener) {
        if (mHandler == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.restore. handler is empty");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    // Unlike switchPlaybackAddress, no pending quality run is removed first, so
                    // one from an earlier operation can still fire.
                    mPlayer.restore(newPath, new IPlayerPrepareListener() {
                        @Override
                        public void onCompletion() {
                            if (prepareListener != null) {
                                prepareListener.onCompletion();
                            }
                            if (mQualityHandler != null) {
                                mQualityHandler.postDelayed(mQualityRunnable, delayMillis);
                            }
                        }

                        @Override
                        public void onError() {
                            if (prepareListener != null) {
                                prepareListener.onError();
                            }
                        }
                    });
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.restore. player is empty");
                }
            }
        });
    }

    /**
     * Queued behind any earlier work-thread task, so it takes effect only after those tasks
     * finish.
     */
    @Override
    public void pause() {
        if (mHandler == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.pause. handler is empty");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.pause();
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.pause. player is empty");
                }
            }
        });
    }

    @Override
    public void quitLooper() {
        if (mHandler == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "RCPlayerEngine.release. handler is empty");
            return;
        }
        // The quit is posted rather than run directly so that tasks already queued on the work
        // thread finish before the loopers stop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Quitting discards messages still queued on each looper, including a pending
                // quality run.
                mHandler.getLooper().quit();
                mQualityHandler.getLooper().quit();
            }
        });
    }

    public static String getVersion() {
        return "5.6.9";
    }
}
