/*
 * Holds the drawable resource ids that the camera, photo, video, painter and sticker screens load,
 * each read under a fixed name from the app module's R.drawable. The private constructor keeps the
 * class from being instantiated.
 */
package resources;

/** Drawable ids of the media screens. */
public final class DrawableIds {
    private DrawableIds() {
    }

    /**
     * One drawable for each flash setting, on, off and auto, each its own resource.
     */
    public static final int FLASH_ON = org.cyvoza.mediamanager.R.drawable.camera_flash_on;
    public static final int FLASH_OFF = org.cyvoza.mediamanager.R.drawable.camera_flash_off;
    public static final int FLASH_AUTO = org.cyvoza.mediamanager.R.drawable.camera_flash_auto;
    /**
     * Two drawables for the camera switch, one per facing, front and back.
     */
    public static final int TOGGLE_ICON_FRONT = org.cyvoza.mediamanager.R.drawable.camera_switch_front;
    public static final int TOGGLE_ICON_BACK = org.cyvoza.mediamanager.R.drawable.camera_switch_back;
    public static final int PLACEHOLDER = org.cyvoza.mediamanager.R.drawable.photo_placeholder;
    /**
     * Volume icons in both states, off and on.
     */
    public static final int ic_volume_off = org.cyvoza.mediamanager.R.drawable.video_volume_off;
    public static final int ic_volume_on = org.cyvoza.mediamanager.R.drawable.video_volume_on;
    public static final int thumbDrawable = org.cyvoza.mediamanager.R.drawable.painter_thumb;
    /**
     * Each painter mode, SHAPE, STICKER and TEXT, has a plain icon and a separate _ACTIVE
     * drawable.
     */
    public static final int SHAPE_ICON = org.cyvoza.mediamanager.R.drawable.painter_mode_shape;
    public static final int SHAPE_ICON_ACTIVE = org.cyvoza.mediamanager.R.drawable.painter_mode_shape_active;
    public static final int STICKER_ICON = org.cyvoza.mediamanager.R.drawable.painter_mode_sticker;
    public static final int STICKER_ICON_ACTIVE = org.cyvoza.mediamanager.R.drawable.painter_mode_sticker_active;
    public static final int TEXT_ICON = org.cyvoza.mediamanager.R.drawable.painter_mode_text;
    public static final int TEXT_ICON_ACTIVE = org.cyvoza.mediamanager.R.drawable.painter_mode_text_active;
    public static final int ic_delete = org.cyvoza.mediamanager.R.drawable.painter_delete;
    public static final int ic_rotate = org.cyvoza.mediamanager.R.drawable.painter_rotate;
    /**
     * Sticker icons: emoji and mask, then groupIcon1 to groupIcon7, which map one to one onto
     * sticker_group_1 to sticker_group_7.
     */
    public static final int emojiIcon = org.cyvoza.mediamanager.R.drawable.sticker_emoji_icon;
    public static final int maskIcon = org.cyvoza.mediamanager.R.drawable.sticker_mask_icon;
    public static final int groupIcon1 = org.cyvoza.mediamanager.R.drawable.sticker_group_1;
    public static final int groupIcon2 = org.cyvoza.mediamanager.R.drawable.sticker_group_2;
    public static final int groupIcon3 = org.cyvoza.mediamanager.R.drawable.sticker_group_3;
    public static final int groupIcon4 = org.cyvoza.mediamanager.R.drawable.sticker_group_4;
    public static final int groupIcon5 = org.cyvoza.mediamanager.R.drawable.sticker_group_5;
    public static final int groupIcon6 = org.cyvoza.mediamanager.R.drawable.sticker_group_6;
    public static final int groupIcon7 = org.cyvoza.mediamanager.R.drawable.sticker_group_7;
}
