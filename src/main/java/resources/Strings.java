/*
 * String resource ids for the camera, video, picker and painter screens, read from the app
 * module's R class. The private constructor stops instances.
 */
package resources;

/** String ids of the media screens. */
public final class Strings {
    private Strings() {
    }

    /**
     * OUTPUT_FOLDER and appName hold the same id, R.string.app_name, so
     * DimensionUtils.createOutputFile names its Pictures subfolder after the app name.
     */
    public static final int OUTPUT_FOLDER = org.cyvoza.mediamanager.R.string.app_name;
    public static final int PHOTO_LABEL = org.cyvoza.mediamanager.R.string.camera_hint_photo;
    public static final int VIDEO_LABEL = org.cyvoza.mediamanager.R.string.camera_hint_video;
    public static final int appName = org.cyvoza.mediamanager.R.string.app_name;
    /**
     * These are the messages for the video screens' load failure, processing, too-short and export
     * failure cases.
     */
    public static final int load_failed = org.cyvoza.mediamanager.R.string.video_load_failed;
    public static final int processing_in_progress = org.cyvoza.mediamanager.R.string.video_processing;
    public static final int video_too_short = org.cyvoza.mediamanager.R.string.video_too_short;
    public static final int export_failed = org.cyvoza.mediamanager.R.string.video_export_failed;
    public static final int maxSelectionReached = org.cyvoza.mediamanager.R.string.picker_max_selection;
    public static final int spinnerDefault = org.cyvoza.mediamanager.R.string.picker_choose_album;
    public static final int SHAPE_LABEL = org.cyvoza.mediamanager.R.string.painter_shape_label;
    public static final int STICKER_LABEL = org.cyvoza.mediamanager.R.string.painter_sticker_label;
    public static final int TEXT_LABEL = org.cyvoza.mediamanager.R.string.painter_text_label;
}
