/*
 * Holds animation resource ids from the app module's generated R class under short names. Each
 * field is read once when the class is first used, and callers load the animations by these ids.
 */
package resources;

/** Animation ids of the media manager screens. */
public final class AnimRes {
    public static final int SHOW = org.cyvoza.mediamanager.R.anim.tools_show;
    public static final int EXPAND = org.cyvoza.mediamanager.R.anim.tools_expand;
    public static final int TOGGLE_EXPAND = org.cyvoza.mediamanager.R.anim.toggle_expand;
    public static final int TOGGLE_COLLAPSE = org.cyvoza.mediamanager.R.anim.toggle_collapse;
    public static final int image_appear = org.cyvoza.mediamanager.R.anim.image_appear;
    /**
     * press_in and press_out, fade_in and fade_out come as pairs, each pair from the video
     * resources.
     */
    public static final int press_in = org.cyvoza.mediamanager.R.anim.video_press_in;
    public static final int press_out = org.cyvoza.mediamanager.R.anim.video_press_out;
    public static final int fade_in = org.cyvoza.mediamanager.R.anim.video_fade_in;
    public static final int fade_out = org.cyvoza.mediamanager.R.anim.video_fade_out;
    public static final int panel_out = org.cyvoza.mediamanager.R.anim.video_panel_out;
    /**
     * HIDE, ENTER and EXIT point to the painter's animation resources.
     */
    public static final int HIDE = org.cyvoza.mediamanager.R.anim.painter_hide;
    public static final int ENTER = org.cyvoza.mediamanager.R.anim.painter_enter;
    public static final int EXIT = org.cyvoza.mediamanager.R.anim.painter_exit;
}
