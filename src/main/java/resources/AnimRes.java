package resources;

/** Animation ids of the media manager screens. */
public final class AnimRes {
    public static final int press_in = org.cyvoza.mediamanager.R.anim.video_press_in;
    public static final int press_out = org.cyvoza.mediamanager.R.anim.video_press_out;
    public static final int fade_in = org.cyvoza.mediamanager.R.anim.video_fade_in;
    public static final int fade_out = org.cyvoza.mediamanager.R.anim.video_fade_out;
    public static final int panel_out = org.cyvoza.mediamanager.R.anim.video_panel_out;
}
