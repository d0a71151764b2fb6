/*
 * Holds layout resource ids from the app module's R class for the picker, the loading dialog, the
 * photo crop, the video player, edit and preview screens, and the text editor dialog, which
 * callers inflate by these ids.
 */
package resources;

/** Layout ids of the media manager screens. */
public final class Layouts {
    public static final int mediaPicker = org.cyvoza.mediamanager.R.layout.media_picker;
    public static final int dialogLoading = org.cyvoza.mediamanager.R.layout.dialog_loading;
    public static final int fragment_photo_crop = org.cyvoza.mediamanager.R.layout.fragment_photo_crop;
    public static final int video_player = org.cyvoza.mediamanager.R.layout.video_player;
    public static final int video_edit = org.cyvoza.mediamanager.R.layout.video_edit;
    public static final int video_preview = org.cyvoza.mediamanager.R.layout.video_preview;
    public static final int dialog_text_editor = org.cyvoza.mediamanager.R.layout.dialog_text_editor;
}
