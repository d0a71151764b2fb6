package resources;

/** String ids of the media screens. */
public final class Strings {
    private Strings() {
    }

    public static final int OUTPUT_FOLDER = org.cyvoza.mediamanager.R.string.app_name;
    public static final int PHOTO_LABEL = org.cyvoza.mediamanager.R.string.camera_hint_photo;
    public static final int VIDEO_LABEL = org.cyvoza.mediamanager.R.string.camera_hint_video;
    public static final int SHAPE_LABEL = org.cyvoza.mediamanager.R.string.painter_shape_label;
    public static final int STICKER_LABEL = org.cyvoza.mediamanager.R.string.painter_sticker_label;
    public static final int TEXT_LABEL = org.cyvoza.mediamanager.R.string.painter_text_label;
}
