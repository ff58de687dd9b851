// Stand-in for the Agora RTC SDK's RtcEngine: a device stand-in that records video canvases and renders nothing.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;
import io.agora.rtc.video.VideoCanvas;
import java.util.HashMap;
import java.util.Map;

public class RtcEngine {
    public final IRtcEngineEventHandler handler;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();

    private RtcEngine(IRtcEngineEventHandler handler) { this.handler = handler; }

    public static SurfaceView CreateRendererView(Context context) { return new SurfaceView(context); }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) { return new RtcEngine(handler); }

    /**
     * Only stores the canvas and returns 0; Agora's engine also binds the view to render local
     * video.
     */
    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }
}
