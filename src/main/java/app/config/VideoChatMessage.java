package app.config;

/** A live video chat comment as stored under live_video_chats/.../comments. */
public class VideoChatMessage {
    public String name;
    public String message;
}
