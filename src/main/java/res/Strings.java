/*
 * Each field holds a generated string id of the app module. folderName and
 * resources.Strings.OUTPUT_FOLDER both hold R.string.app_name.
 */
package res;

/** String ids of the media store lists; folderName is the app's folder under Pictures and Movies. */
public final class Strings {
    private Strings() {
    }

    public static final int photos = org.cyvoza.mediamanager.R.string.album_photos;
    public static final int allMedia = org.cyvoza.mediamanager.R.string.album_all_media;
    public static final int videos = org.cyvoza.mediamanager.R.string.album_videos;
    public static final int folderName = org.cyvoza.mediamanager.R.string.app_name;
}
