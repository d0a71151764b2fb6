/*
 * Immutable record of a capture: two kind flags and a path, stored as given; nothing checks that
 * exactly one flag is set.
 */
package app.photoedit.camera;

/** What the camera screen captured: a photo or a video, at the file path uri. */
public final class CropResult {
    public final boolean isImage;
    public final boolean isVideo;
    public final String uri;

    public CropResult(boolean isImage, boolean isVideo, String uri) {
        this.isImage = isImage;
        this.isVideo = isVideo;
        this.uri = uri;
    }
}
