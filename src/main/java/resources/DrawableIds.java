package resources;

/** Drawable ids of the media manager screens. */
public final class DrawableIds {
    public static final int PLACEHOLDER = org.cyvoza.mediamanager.R.drawable.photo_placeholder;
}
