package resources;

/** Animation ids of the media manager screens. */
public final class AnimRes {
    public static final int SHOW = org.cyvoza.mediamanager.R.anim.tools_show;
    public static final int HIDE = org.cyvoza.mediamanager.R.anim.painter_hide;
    public static final int ENTER = org.cyvoza.mediamanager.R.anim.painter_enter;
    public static final int EXIT = org.cyvoza.mediamanager.R.anim.painter_exit;
}
