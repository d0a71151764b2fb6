package resources;

/** Layout ids of the media manager screens. */
public final class Layouts {
    public static final int dialog_text_editor = org.cyvoza.mediamanager.R.layout.dialog_text_editor;
}
