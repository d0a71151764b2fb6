/*
 * Reads images and videos from the Android MediaStore, turns each cursor row into a MediaItem, and
 * groups the items into Album lists; it also removes edited files from disk along with their
 * MediaStore rows. findMediaByPath looks up one file path and wraps the match in a one-item album.
 * loadAlbums runs newest-first queries: still images and then GIFs, or all videos. It files each
 * row into header albums and into per-bucket albums through SparseArray maps that both image
 * passes share, then sorts the results. The column projections are built lazily once, and every
 * date column is picked by the same SDK test, above P DATE_MODIFIED and otherwise DATE_TAKEN.
 * Failures are printed and swallowed, so callers get null or partly filled results instead of
 * exceptions.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import kotlin.coroutines.Continuation;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import model.Album;
import model.AlbumLoadResult;
import model.MediaItem;

import res.Strings;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

/**
 * Stateless singleton apart from the two static lazy projections; every public method takes the
 * Context it needs from the caller.
 */
public final class MediaRepository {
    /**
     * The single shared instance; the private constructor below keeps any other instance from
     * being created.
     */
    public static final MediaRepository INSTANCE = new MediaRepository();

    private MediaRepository() {
    }

    /**
     * The cast is needed because the Lazy field is raw. The first call runs buildImageProjection,
     * and later calls get that same array back.
     */
    private final String[] getImageProjection() {
        return (String[]) imageProjection.getValue();
    }

    /**
     * Same lazy lookup as getImageProjection, for the video columns built by buildVideoProjection.
     */
    private final String[] getVideoProjection() {
        return (String[]) videoProjection.getValue();
    }

    /**
     * Builds the content URI by appending id to the external images URI, asks the ContentResolver
     * for that row's MIME type, and compares it case-insensitively with the type MimeTypeMap gives
     * for the "gif" extension. A null MIME type, or a null gif type from MimeTypeMap, yields
     * false.
     */
    private final boolean isGifImage(Context context, int id) {
        final Uri imageUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
        );
        // Throws a NullPointerException carrying this message if withAppendedId returned null; in
        // findMediaByPath that exception is caught and ends the lookup.
        Intrinsics.checkNotNullExpressionValue(imageUri, "withAppendedId(...)");
        final String mimeType = context.getContentResolver().getType(imageUri);

        final String gifType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif");
        return mimeType != null && StringsKt.equals(mimeType, gifType, true);
    }

    /**
     * Returns a Pair of the MediaStore id and a new Album that holds only the matched item, or
     * null when the query returns no cursor, nothing matches, or an exception occurs before any
     * match. Matching is an exact string comparison of the DATA column against uriFile.
     */
    public final Pair<Integer, Album> findMediaByPath(Context context,
                                                     String uriFile,
                                                     boolean isVideo) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uriFile, "uriFile");

        // Stays null unless a row is turned into an album, and that null is what callers see on a
        // miss or on a failure before the first match.
        Pair<Integer, Album> result = null;
        Cursor cursor = null;

        try {
            if (isVideo) {
                // The "?" placeholder is bound to selectionArgs[0], so uriFile is passed as a
                // value and is never parsed as SQL.
                final String selection = MediaStore.Video.Media.DATA + "=?";
                final String[] selectionArgs = {uriFile};

                // Below Android R (API 30), a row whose DATA is uriFile is inserted before the
                // query. The Uri returned by insert is ignored. On R and above no insert happens,
                // so only rows that already exist can match.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Video.Media.DATA, uriFile);
                    context.getContentResolver().insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            contentValues
                    );
                }

                // A null sort order leaves row order to the provider. That order matters here
                // because the loop below keeps the last valid row.
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        getVideoProjection(),
                        selection,
                        selectionArgs,
                        null
                );

                // A null cursor skips the whole branch, and the method returns null.
                if (cursor != null) {
                    // Each index comes from getVideoProjection; if a name were missing from the
                    // projection, getColumnIndex would return -1 and the typed getters would throw
                    // into the catch below.
                    final int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    final int bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                    final int bucketNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    final int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    // Must use the same SDK test as buildVideoProjection so that the column exists
                    // in the cursor.
                    final int dateTakenColumn = cursor.getColumnIndex(
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Video.Media.DATE_TAKEN
                    );
                    final int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    final int widthColumn = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                    final int heightColumn = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
                    final int sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

                    // Every matching row is visited and each one overwrites result, so the last
                    // row with a non-empty path wins.
                    while (cursor.moveToNext()) {
                        final String path = cursor.getString(dataColumn);
                        // Rows with a null or empty path are skipped and never reach result.
                        if (path == null || path.length() == 0) {
                            continue;
                        }

                        final int mediaId = cursor.getInt(idColumn);
                        final int bucketId = cursor.getInt(bucketIdColumn);
                        final String bucketName = cursor.getString(bucketNameColumn);
                        // Holds DATE_MODIFIED or DATE_TAKEN, depending on the SDK test above.
                        final long dateAdded = cursor.getLong(dateTakenColumn);
                        final long duration = cursor.getLong(durationColumn);
                        final int width = cursor.getInt(widthColumn);
                        final int height = cursor.getInt(heightColumn);
                        final long size = cursor.getLong(sizeColumn);

                        // Integer division truncates milliseconds to whole seconds: 90500 ms gives
                        // 90, and 999 ms gives 0.
                        final int durationSeconds = (int) (duration / 1000);
                        // For videos the two boolean slots get true and false, orientation is 0
                        // and the duration is in seconds. loadAlbums uses the same pattern for
                        // video rows.
                        final MediaItem videoItem = new MediaItem(
                                bucketId,
                                mediaId,
                                dateAdded,
                                path,
                                true,
                                false,
                                0,
                                durationSeconds,
                                null,
                                null,
                                width,
                                height,
                                size
                        );
                        // A null bucket name throws a NullPointerException here. It leaves the
                        // loop for the catch, so the method returns the result of an earlier row,
                        // or null if there was none.
                        Intrinsics.checkNotNull(bucketName);
                        // Builds a standalone album for this one lookup. It is not linked to the
                        // albums that loadAlbums builds.
                        final Album videoAlbum = new Album(
                                bucketId,
                                bucketName,
                                videoItem,
                                false
                        );
                        // The constructor does not add the item, so it is added here and the album
                        // then holds exactly one item.
                        videoAlbum.addItem(videoItem);
                        // The media id is paired with the album so that callers can find the item
                        // inside it.
                        result = new Pair<>(mediaId, videoAlbum);
                    }
                }
            } else {
                // Image lookup: same exact DATA match as the video branch, against the image
                // table.
                final String selection = MediaStore.Images.Media.DATA + "=?";
                final String[] selectionArgs = {uriFile};

                // Same pre-R insert of a DATA row as in the video branch, here into the images
                // table.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.DATA, uriFile);
                    context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            contentValues
                    );
                }

                // Uses the shared image projection, which includes DATA even though this branch
                // never reads it.
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        getImageProjection(),
                        selection,
                        selectionArgs,
                        null
                );

                // With a null cursor the method returns null.
                if (cursor != null) {
                    final int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    final int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    final int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    // Must stay in step with the date column chosen in buildImageProjection.
                    final int dateTakenColumn = cursor.getColumnIndex(
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN
                    );
                    final int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    final int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                    final int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                    final int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                    // Unlike the video branch, only the first matching row is used, and its path
                    // is not checked for emptiness.
                    if (cursor.moveToNext()) {
                        final int mediaId = cursor.getInt(idColumn);
                        final int bucketId = cursor.getInt(bucketIdColumn);
                        final String bucketName = cursor.getString(bucketNameColumn);
                        final long dateAdded = cursor.getLong(dateTakenColumn);
                        final int orientation = cursor.getInt(orientationColumn);
                        final int width = cursor.getInt(widthColumn);
                        final int height = cursor.getInt(heightColumn);
                        final long size = cursor.getLong(sizeColumn);

                        // The item's path is the caller's uriFile, not the stored DATA value. The
                        // second boolean slot comes from isGifImage, which runs one more resolver
                        // lookup by id.
                        final MediaItem photoItem = new MediaItem(
                                bucketId,
                                mediaId,
                                dateAdded,
                                uriFile,
                                false,
                                isGifImage(context, mediaId),
                                orientation,
                                0,
                                null,
                                null,
                                width,
                                height,
                                size
                        );
                        // A null bucket name throws here, and the catch leaves result null because
                        // the image branch handles at most one row.
                        Intrinsics.checkNotNull(bucketName);
                        final Album photoAlbum = new Album(
                                bucketId,
                                bucketName,
                                photoItem,
                                false
                        );
                        photoAlbum.addItem(photoItem);
                        result = new Pair<>(mediaId, photoAlbum);
                    }
                }
            }
        } catch (Exception e) {
            // The error is only printed; result keeps whatever value it had when the exception was
            // thrown.
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not the query succeeded. A failure in close is
            // printed so that it cannot replace the return value.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Returning from here also swallows errors thrown above.
            return result;
        }
    }

    /**
     * Builds the album lists for one media kind. query "image" reads still images and then GIFs;
     * any other value reads videos. The continuation is not used in this body.
     */
    public final Object loadAlbums(Context context, String query, Continuation<? super AlbumLoadResult> continuation) {
        // albums gets every header and bucket album for the chosen kind. photoAlbums and
        // videoAlbums get only their own kind, and only one of them is filled per call.
        final ArrayList<Album> albums = new ArrayList<>();
        final ArrayList<Album> photoAlbums = new ArrayList<>();
        final ArrayList<Album> videoAlbums = new ArrayList<>();
        // Each SparseArray maps a bucket id to the album already created for it, so every bucket
        // gets exactly one album per list. The still-image and GIF passes share these maps.
        final SparseArray<Album> albumsByBucket = new SparseArray<>();
        final SparseArray<Album> photoAlbumsByBucket = new SparseArray<>();
        final SparseArray<Album> videoAlbumsByBucket = new SparseArray<>();
        // Stays null if the DCIM lookup throws. No album is then moved to the front, because each
        // promotion check needs a non-null prefix.
        String cameraBucket = null;

        try {
            // For example, a DCIM path of "/storage/emulated/0/DCIM" gives
            // "/storage/emulated/0/DCIM/Camera/". The trailing slash means only files inside
            // Camera match the prefix, not a sibling folder such as "Camera2".
            cameraBucket = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The headers are created lazily from the first valid row, so each one stays null when its
        // kind has no rows. All three use bucket id 0.
        Album albumHeader = null;
        Album videosHeader = null;
        Album photosHeader = null;
        // cameraAlbumId records the bucket moved to the front of albums. It is only tested for
        // null, so at most one bucket per list is ever promoted.
        Integer cameraAlbumId = null;
        Integer cameraKindAlbumId = null;

        // This is an exact, case-sensitive match, so "Image" or "images" go to the video branch.
        if (Intrinsics.areEqual(query, "image")) {
            Cursor imagesCursor = null;

            try {
                // The first pass excludes GIFs by MIME type; the second pass below reads only
                // GIFs.
                final String selection = "mime_type!=?";
                final String[] selectionArgs = {MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif")};
                // If MimeTypeMap has no type for "gif", this throws before the query runs, the
                // catch prints it, and the whole still-image pass is skipped.
                Intrinsics.checkNotNull(selectionArgs[0]);
                // On SDK above P this gives "date_modified DESC", so rows arrive newest first.
                final String sortOrder = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN) + " DESC";

                imagesCursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        getImageProjection(),
                        selection,
                        selectionArgs,
                        sortOrder
                );

                // A null cursor leaves every list untouched, and the GIF pass still runs.
                if (imagesCursor != null) {
                    final Cursor cursor = imagesCursor;
                    final int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    final int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    final int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    // DATA supplies both the item path and the camera-prefix test below.
                    final int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    final int dateTakenColumn = cursor.getColumnIndex(
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN
                    );
                    final int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    final int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                    final int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                    final int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                    // Rows arrive newest first, so the first row of each bucket is that bucket's
                    // newest still image. The continue inside the row's try still advances to the
                    // next row.
                    while (cursor.moveToNext()) {
                        // A failing row is logged and skipped.
                        try {
                            final String data = cursor.getString(dataColumn);
                            // Rows without a path are skipped before any header or bucket album is
                            // created from them.
                            if (data == null || data.length() == 0) {
                                continue;
                            }

                            final int id = cursor.getInt(idColumn);
                            final int bucketId = cursor.getInt(bucketIdColumn);
                            final String bucketName = cursor.getString(bucketNameColumn);
                            final long dateTaken = cursor.getLong(dateTakenColumn);
                            final int orientation = cursor.getInt(orientationColumn);
                            final int width = cursor.getInt(widthColumn);
                            final int height = cursor.getInt(heightColumn);
                            final long size = cursor.getLong(sizeColumn);

                            // Still images get false in both boolean slots, and the duration is 0.
                            final MediaItem item = new MediaItem(
                                    bucketId,
                                    id,
                                    dateTaken,
                                    data,
                                    false,
                                    false,
                                    orientation,
                                    0,
                                    null,
                                    null,
                                    width,
                                    height,
                                    size
                            );

                            // On the first valid row the photos header is built before the
                            // all-media header. It goes to index 0 of albums, and the all-media
                            // header is then inserted ahead of it, giving [all, photos].
                            if (photosHeader == null) {
                                final String photosName = context.getResources().getString(Strings.photos);
                                Intrinsics.checkNotNullExpressionValue(photosName, "getString(...)");
                                photosHeader = new Album(
                                        0,
                                        photosName,
                                        item,
                                        false
                                );
                                photoAlbums.add(0, photosHeader);
                                // The index is 1 when the all-media header already exists, which
                                // keeps the kind header directly after it.
                                albums.add(albumHeader != null ? 1 : 0, photosHeader);
                            }

                            // Only this header gets true in its last constructor argument. The
                            // bucket and kind albums all get false.
                            if (albumHeader == null) {
                                final String allName = context.getResources().getString(Strings.allMedia);
                                Intrinsics.checkNotNullExpressionValue(allName, "getString(...)");
                                albumHeader = new Album(
                                        0,
                                        allName,
                                        item,
                                        true
                                );
                                albums.add(0, albumHeader);
                            }

                            // Every valid row goes into both headers, so each header holds every
                            // item of its kind.
                            photosHeader.addItem(item);
                            albumHeader.addItem(item);

                            // The first row seen for a bucket creates its album and supplies the
                            // item passed to the constructor. Later rows of that bucket only add
                            // to it.
                            Album album = albumsByBucket.get(bucketId);
                            if (album == null) {
                                Intrinsics.checkNotNull(bucketName);
                                album = new Album(
                                        bucketId,
                                        bucketName,
                                        item,
                                        false
                                );
                                albumsByBucket.put(bucketId, album);
                                // Checked only when the bucket album is created, using that first
                                // row's path. When it matches, index 0 puts the album ahead of
                                // both headers: [camera, all, photos].
                                if (cameraAlbumId == null && cameraBucket != null
                                        && data.startsWith(cameraBucket)) {
                                    albums.add(0, album);
                                    cameraAlbumId = Integer.valueOf(bucketId);
                                } else {
                                    albums.add(album);
                                }
                            }
                            // Runs for new and existing bucket albums alike, so the first row is
                            // also added as an item.
                            album.addItem(item);

                            // A separate album object for the same bucket, kept for photoAlbums.
                            // Adding to it does not change the album in albums.
                            Album photoAlbum = photoAlbumsByBucket.get(bucketId);
                            if (photoAlbum == null) {
                                Intrinsics.checkNotNull(bucketName);
                                photoAlbum = new Album(
                                        bucketId,
                                        bucketName,
                                        item,
                                        false
                                );
                                photoAlbumsByBucket.put(bucketId, photoAlbum);
                                if (cameraKindAlbumId == null && cameraBucket != null
                                        && data.startsWith(cameraBucket)) {
                                    // Promotion in photoAlbums is tracked apart from albums by
                                    // cameraKindAlbumId. Inserting at 0 places the camera album
                                    // ahead of the photos header.
                                    photoAlbums.add(0, photoAlbum);
                                    cameraKindAlbumId = Integer.valueOf(bucketId);
                                } else {
                                    photoAlbums.add(photoAlbum);
                                }
                            }
                            // Runs for new and existing photo albums alike, mirroring the step for
                            // albums.
                            photoAlbum.addItem(item);
                        } catch (Exception rowError) {
                            // Only this row is lost; the loop goes on with the next row.
                            rowError.printStackTrace();
                        }
                    }
                }
            } catch (Exception e2) {
                // A failed query or column lookup keeps any albums built so far, and the GIF pass
                // still runs.
                e2.printStackTrace();
            } finally {
                // Closed before the GIF query opens its own cursor; a close error is only printed.
                if (imagesCursor != null) {
                    try {
                        imagesCursor.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }

            // The GIF pass reuses the headers, the bucket maps and both camera ids, so GIFs join
            // the same albums as the still images. Being added after them is what makes the final
            // sort necessary.
            Cursor gifsCursor = null;
            try {
                // Selects exactly the MIME type that the first pass excluded, so no row is read
                // twice.
                final String selection2 = "mime_type=?";
                final String[] selectionArgs2 = {MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif")};
                // A missing gif MIME type throws here as well, and only the GIF pass is skipped.
                Intrinsics.checkNotNull(selectionArgs2[0]);
                final String sortOrder2 = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN) + " DESC";

                gifsCursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        getImageProjection(),
                        selection2,
                        selectionArgs2,
                        sortOrder2
                );

                if (gifsCursor != null) {
                    final Cursor cursor = gifsCursor;
                    final int idColumn2 = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    final int bucketIdColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    final int bucketNameColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    final int dataColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    final int dateTakenColumn2 = cursor.getColumnIndex(
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN
                    );
                    final int orientationColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    final int widthColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                    final int heightColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                    final int sizeColumn2 = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                    while (cursor.moveToNext()) {
                        try {
                            final String data2 = cursor.getString(dataColumn2);
                            if (data2 == null || data2.length() == 0) {
                                continue;
                            }

                            final int id = cursor.getInt(idColumn2);
                            final int bucketId = cursor.getInt(bucketIdColumn2);
                            final String bucketName = cursor.getString(bucketNameColumn2);
                            final long dateTaken = cursor.getLong(dateTakenColumn2);
                            final int orientation = cursor.getInt(orientationColumn2);
                            final int width = cursor.getInt(widthColumn2);
                            final int height = cursor.getInt(heightColumn2);
                            final long size = cursor.getLong(sizeColumn2);

                            // GIF rows get true in the second boolean slot straight from the query
                            // filter, without a per-row isGifImage lookup.
                            final MediaItem gifItem = new MediaItem(
                                    bucketId,
                                    id,
                                    dateTaken,
                                    data2,
                                    false,
                                    true,
                                    orientation,
                                    0,
                                    null,
                                    null,
                                    width,
                                    height,
                                    size
                            );

                            // Runs only when the still-image pass produced no valid row, for
                            // example a device with GIFs only.
                            if (photosHeader == null) {
                                final String photosName = context.getResources().getString(Strings.photos);
                                Intrinsics.checkNotNullExpressionValue(photosName, "getString(...)");
                                photosHeader = new Album(
                                        0,
                                        photosName,
                                        gifItem,
                                        false
                                );
                                photoAlbums.add(0, photosHeader);
                                albums.add(albumHeader != null ? 1 : 0, photosHeader);
                            }

                            // Same rule as in the first pass: created once with true, then always
                            // kept at index 0 of albums when it is added.
                            if (albumHeader == null) {
                                final String allName = context.getResources().getString(Strings.allMedia);
                                Intrinsics.checkNotNullExpressionValue(allName, "getString(...)");
                                albumHeader = new Album(
                                        0,
                                        allName,
                                        gifItem,
                                        true
                                );
                                albums.add(0, albumHeader);
                            }

                            photosHeader.addItem(gifItem);
                            albumHeader.addItem(gifItem);

                            // A bucket that already has still images returns its existing album
                            // here, so GIFs are appended to it instead of creating a duplicate.
                            Album gifAlbum = albumsByBucket.get(bucketId);
                            if (gifAlbum == null) {
                                Intrinsics.checkNotNull(bucketName);
                                gifAlbum = new Album(
                                        bucketId,
                                        bucketName,
                                        gifItem,
                                        false
                                );
                                albumsByBucket.put(bucketId, gifAlbum);
                                // If the still-image pass has already promoted a camera bucket,
                                // this is false and any new GIF bucket is appended at the end.
                                if (cameraAlbumId == null && cameraBucket != null
                                        && data2.startsWith(cameraBucket)) {
                                    albums.add(0, gifAlbum);
                                    cameraAlbumId = Integer.valueOf(bucketId);
                                } else {
                                    albums.add(gifAlbum);
                                }
                            }
                            gifAlbum.addItem(gifItem);

                            // Same reuse applies in photoAlbums through photoAlbumsByBucket.
                            Album gifPhotoAlbum = photoAlbumsByBucket.get(bucketId);
                            if (gifPhotoAlbum == null) {
                                Intrinsics.checkNotNull(bucketName);
                                gifPhotoAlbum = new Album(
                                        bucketId,
                                        bucketName,
                                        gifItem,
                                        false
                                );
                                photoAlbumsByBucket.put(bucketId, gifPhotoAlbum);
                                if (cameraKindAlbumId == null && cameraBucket != null
                                        && data2.startsWith(cameraBucket)) {
                                    photoAlbums.add(0, gifPhotoAlbum);
                                    cameraKindAlbumId = Integer.valueOf(bucketId);
                                } else {
                                    photoAlbums.add(gifPhotoAlbum);
                                }
                            }
                            // Appended after the bucket's still images regardless of date; the
                            // sort below restores date order.
                            gifPhotoAlbum.addItem(gifItem);
                        } catch (Exception rowError) {
                            // As in the first pass, a bad GIF row is printed and skipped.
                            rowError.printStackTrace();
                        }
                    }
                }
            } catch (Exception e4) {
                e4.printStackTrace();
            } finally {
                if (gifsCursor != null) {
                    try {
                        gifsCursor.close();
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                }
            }
        } else {
            // Video branch: no selection, so every video row is read, newest first.
            Cursor videosCursor = null;

            try {
                // Same SDK-dependent column choice as the video projection, sorted descending.
                final String sortOrder3 = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Video.Media.DATE_TAKEN) + " DESC";
                videosCursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        getVideoProjection(),
                        null,
                        null,
                        sortOrder3
                );

                if (videosCursor != null) {
                    final Cursor cursor = videosCursor;
                    final int idColumn3 = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    final int bucketIdColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                    final int bucketNameColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    final int dataColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    final int dateTakenColumn3 = cursor.getColumnIndex(
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Video.Media.DATE_TAKEN
                    );
                    final int durationColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    final int widthColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                    final int heightColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
                    final int sizeColumn3 = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

                    while (cursor.moveToNext()) {
                        try {
                            final String data3 = cursor.getString(dataColumn3);
                            // Rows with a null or empty path are skipped before any album is
                            // touched.
                            if (data3 == null || data3.length() == 0) {
                                continue;
                            }

                            final int id = cursor.getInt(idColumn3);
                            final int bucketId = cursor.getInt(bucketIdColumn3);
                            final String bucketName = cursor.getString(bucketNameColumn3);
                            final long dateAdded = cursor.getLong(dateTakenColumn3);
                            final long duration = cursor.getLong(durationColumn3);
                            final int width = cursor.getInt(widthColumn3);
                            final int height = cursor.getInt(heightColumn3);
                            final long size = cursor.getLong(sizeColumn3);

                            // Same truncation to whole seconds as in findMediaByPath, for example
                            // 61999 ms gives 61.
                            final int durationSeconds = (int) (duration / 1000);
                            // Videos get true and false in the boolean slots and orientation 0,
                            // matching the item built in findMediaByPath.
                            final MediaItem videoItem = new MediaItem(
                                    bucketId,
                                    id,
                                    dateAdded,
                                    data3,
                                    true,
                                    false,
                                    0,
                                    durationSeconds,
                                    null,
                                    null,
                                    width,
                                    height,
                                    size
                            );

                            // On the first valid row the videos header goes to index 0, and the
                            // all-media header below is then inserted ahead of it, giving [all,
                            // videos].
                            if (videosHeader == null) {
                                final String videosName = context.getResources().getString(Strings.videos);
                                Intrinsics.checkNotNullExpressionValue(videosName, "getString(...)");
                                videosHeader = new Album(
                                        0,
                                        videosName,
                                        videoItem,
                                        false
                                );
                                videoAlbums.add(0, videosHeader);
                                albums.add(albumHeader != null ? 1 : 0, videosHeader);
                            }

                            // Only one branch runs per call, so in this branch the all-media
                            // header holds only videos.
                            if (albumHeader == null) {
                                final String allName = context.getResources().getString(Strings.allMedia);
                                Intrinsics.checkNotNullExpressionValue(allName, "getString(...)");
                                albumHeader = new Album(
                                        0,
                                        allName,
                                        videoItem,
                                        true
                                );
                                albums.add(0, albumHeader);
                            }

                            videosHeader.addItem(videoItem);
                            albumHeader.addItem(videoItem);

                            // In this branch albums and videoAlbums hold separate album objects
                            // for the same bucket, and each is filled independently.
                            Album album2 = albumsByBucket.get(bucketId);
                            if (album2 == null) {
                                Intrinsics.checkNotNull(bucketName);
                                album2 = new Album(
                                        bucketId,
                                        bucketName,
                                        videoItem,
                                        false
                                );
                                albumsByBucket.put(bucketId, album2);
                                // The first bucket whose first path starts with cameraBucket moves
                                // to index 0, ahead of both headers.
                                if (cameraAlbumId == null && cameraBucket != null
                                        && data3.startsWith(cameraBucket)) {
                                    albums.add(0, album2);
                                    cameraAlbumId = Integer.valueOf(bucketId);
                                } else {
                                    albums.add(album2);
                                }
                            }
                            album2.addItem(videoItem);

                            Album videoAlbum = videoAlbumsByBucket.get(bucketId);
                            if (videoAlbum == null) {
                                Intrinsics.checkNotNull(bucketName);
                                videoAlbum = new Album(
                                        bucketId,
                                        bucketName,
                                        videoItem,
                                        false
                                );
                                videoAlbumsByBucket.put(bucketId, videoAlbum);
                                // In this branch cameraKindAlbumId records the bucket promoted
                                // to the front of videoAlbums.
                                if (cameraKindAlbumId == null && cameraBucket != null
                                        && data3.startsWith(cameraBucket)) {
                                    videoAlbums.add(0, videoAlbum);
                                    cameraKindAlbumId = Integer.valueOf(bucketId);
                                } else {
                                    videoAlbums.add(videoAlbum);
                                }
                            }
                            // Runs for new and existing video albums alike.
                            videoAlbum.addItem(videoItem);
                        } catch (Exception rowError) {
                            rowError.printStackTrace();
                        }
                    }
                }
            } catch (Exception e6) {
                // Any albums built before the failure are still returned.
                e6.printStackTrace();
            } finally {
                if (videosCursor != null) {
                    try {
                        videosCursor.close();
                    } catch (Exception e7) {
                        e7.printStackTrace();
                    }
                }
            }
        }

        // Merges both image passes into newest-first order for every album in albums, including
        // the headers shared with photoAlbums and videoAlbums, and for the bucket albums of
        // photoAlbums, which hold both passes too. videoAlbums come from one cursor, already sorted.
        final int docSize = albums.size();
        // docSize is read once, after both passes; nothing is added to albums inside this loop.
        for (int docIndex = 0; docIndex < docSize; docIndex++) {
            final Album album = albums.get(docIndex);
            // Kotlin's sortWith on a list uses a stable sort, so items with equal dates keep their
            // insertion order, with still images before GIFs.
            CollectionsKt.sortWith(album.getItems(), (left, right) -> {
                return compareByDateDesc(left, right);
            });
        }
        // The photos header appears in both lists and is sorted again here; re-sorting an already
        // ordered list leaves it unchanged.
        for (final Album album : photoAlbums) {
            CollectionsKt.sortWith(album.getItems(), (left, right) -> {
                return compareByDateDesc(left, right);
            });
        }

        // In the image branch videoAlbums is empty and videosHeader is null; in the video branch
        // photoAlbums is empty and photosHeader is null. Any header is also null when its branch
        // read no valid rows.
        return new AlbumLoadResult(
                albums,
                photoAlbums,
                videoAlbums,
                cameraBucket,
                albumHeader,
                photosHeader,
                videosHeader
        );
    }

    /**
     * Deletes rows from the external Files table whose DATA equals the file's absolute path. If
     * the file is still on disk afterward, the same delete runs again. Both return counts are
     * ignored.
     */
    private final void deleteFromMediaStore(Context context, File file) {
        final String filePath = file.getAbsolutePath();
        final String selection = MediaStore.Files.FileColumns.DATA + "=?";
        final String[] selectionArgs = {filePath};
        final ContentResolver resolver = context.getContentResolver();

        // The "external" volume covers the same rows that the Images and Video tables expose.
        resolver.delete(MediaStore.Files.getContentUri("external"), selection, selectionArgs);

        // Both callers call this before deleting the file itself, so the file normally still
        // exists here and the second delete runs.
        if (file.exists()) {
            resolver.delete(MediaStore.Files.getContentUri("external"), selection, selectionArgs);
        }
    }

    /**
     * Deletes one file together with its MediaStore rows, but only when the path falls under the
     * app's edited-photo or edited-video folder. It returns Unit.INSTANCE in every case and never
     * uses the continuation.
     */
    public final Object deleteEditedFile(Context context, String filePath, Continuation<? super Unit> continuation) {
        final String storageDirName = context.getApplicationContext().getString(Strings.folderName);
        Intrinsics.checkNotNullExpressionValue(storageDirName, "getString(...)");
        final File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        // The test is contains, not a prefix check. With picturesDir
        // "/storage/emulated/0/Pictures" and folder name X, it looks for
        // "/storage/emulated/0/Pictures/X/EditedPhoto", which also matches
        // ".../X/EditedPhotoOld/a.jpg".
        if (!filePath.contains(picturesDir + "/" + storageDirName + "/EditedPhoto")
                && !filePath.contains(moviesDir + "/" + storageDirName + "/EditedVideo")) {
            return Unit.INSTANCE;
        }

        // A path that passes the folder test but no longer exists on disk leaves both the store
        // and the disk untouched.
        final File editedFile = new File(filePath);
        if (editedFile.exists()) {
            // The MediaStore row is removed first, while the path still exists. The return value
            // of File.delete is ignored.
            deleteFromMediaStore(context, editedFile);
            editedFile.delete();
        }

        return Unit.INSTANCE;
    }

    /**
     * Empties the app's EditedVideo and then its EditedPhoto folder. Each direct child has its
     * MediaStore rows removed before the file is deleted.
     */
    public final Object deleteAllEditedFiles(Context context, Continuation<? super Unit> continuation) {
        final File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), context.getApplicationContext().getString(Strings.folderName));
        final File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getApplicationContext().getString(Strings.folderName));
        final File editedVideoDir = new File(moviesDir, "EditedVideo");
        final File editedPhotoDir = new File(picturesDir, "EditedPhoto");

        // listFiles returns null when the folder is missing or is not a directory, and the loop is
        // then skipped. Subfolders are listed too, and File.delete removes a folder only when it
        // is empty.
        final File[] editedVideos = editedVideoDir.listFiles();
        if (editedVideos != null) {
            for (File videoFile : editedVideos) {
                // This Kotlin null check throws if the array holds a null entry.
                Intrinsics.checkNotNull(videoFile);
                deleteFromMediaStore(context, videoFile);
                videoFile.delete();
            }
        }

        // Same steps for the photo folder; it runs even if the video folder was missing.
        final File[] editedPhotos = editedPhotoDir.listFiles();
        if (editedPhotos != null) {
            for (File photoFile : editedPhotos) {
                Intrinsics.checkNotNull(photoFile);
                deleteFromMediaStore(context, photoFile);
                photoFile.delete();
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Orders newer items first. For dates 200 and 100 it returns -1, so 200 sorts ahead, and equal
     * dates give 0. Explicit comparisons avoid the overflow that subtracting two long values and
     * narrowing to int could cause.
     */
    private static final int compareByDateDesc(MediaItem photo1, MediaItem photo2) {
        Intrinsics.checkNotNullParameter(photo1, "photo1");
        Intrinsics.checkNotNullParameter(photo2, "photo2");

        return photo1.getDateAdded() < photo2.getDateAdded() ? 1 : photo1.getDateAdded() > photo2.getDateAdded() ? -1 : 0;
    }

    /**
     * The date entry uses the same SDK test as the query and getColumnIndex calls, so the column
     * read is always one that is present in the projection.
     */
    private static final String[] buildImageProjection() {
        return new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE
        };
    }

    /**
     * Video counterpart of buildImageProjection, with DURATION in place of ORIENTATION.
     */
    private static final String[] buildVideoProjection() {
        return new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? MediaStore.Video.Media.DATE_MODIFIED : MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.SIZE
        };
    }

    /**
     * Kotlin's default lazy is synchronized, so the array is built once even if several threads
     * call getImageProjection at the same time.
     */
    private static final Lazy imageProjection = LazyKt.lazy(() -> {
        return buildImageProjection();
    });
    /**
     * Built on the first getVideoProjection call and shared by every later video query.
     */
    private static final Lazy videoProjection = LazyKt.lazy(() -> {
        return buildVideoProjection();
    });
}
