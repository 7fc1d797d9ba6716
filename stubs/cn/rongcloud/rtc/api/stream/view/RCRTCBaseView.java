package cn.rongcloud.rtc.api.stream.view;

import android.content.Context;
import android.view.SurfaceView;

/** Stand-in for the host SDK's video view: a plain SurfaceView. */
public class RCRTCBaseView extends SurfaceView {
    public RCRTCBaseView(Context context) {
        super(context);
    }
}
