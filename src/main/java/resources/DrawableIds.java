package resources;

/** Drawable ids of the media screens. */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int FLASH_ON = org.cyvoza.mediamanager.R.drawable.camera_flash_on;
    public static final int FLASH_OFF = org.cyvoza.mediamanager.R.drawable.camera_flash_off;
    public static final int FLASH_AUTO = org.cyvoza.mediamanager.R.drawable.camera_flash_auto;
    public static final int TOGGLE_ICON_FRONT = org.cyvoza.mediamanager.R.drawable.camera_switch_front;
    public static final int TOGGLE_ICON_BACK = org.cyvoza.mediamanager.R.drawable.camera_switch_back;
    public static final int PLACEHOLDER = org.cyvoza.mediamanager.R.drawable.photo_placeholder;
    public static final int ic_volume_off = org.cyvoza.mediamanager.R.drawable.video_volume_off;
    public static final int ic_volume_on = org.cyvoza.mediamanager.R.drawable.video_volume_on;
    public static final int thumbDrawable = org.cyvoza.mediamanager.R.drawable.painter_thumb;
}
