// Stand-in for the Agora RTC SDK's IRtcEngineEventHandler: callbacks are empty; tests call them directly.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        public RtcStats() {}
    }

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onUserMuteVideo(int uid, boolean muted) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
}
