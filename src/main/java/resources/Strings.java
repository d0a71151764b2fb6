package resources;

/** String ids of the media screens. */
public final class Strings {
    private Strings() {
    }

    public static final int OUTPUT_FOLDER = org.cyvoza.mediamanager.R.string.app_name;
    public static final int PHOTO_LABEL = org.cyvoza.mediamanager.R.string.camera_hint_photo;
    public static final int VIDEO_LABEL = org.cyvoza.mediamanager.R.string.camera_hint_video;
    public static final int maxSelectionReached = org.cyvoza.mediamanager.R.string.picker_max_selection;
    public static final int spinnerDefault = org.cyvoza.mediamanager.R.string.picker_choose_album;
}
