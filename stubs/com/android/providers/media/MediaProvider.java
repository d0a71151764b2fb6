// Stand-in for the device's media store (MediaStore's content provider, authority "media"), for runs
// under Robolectric: tests and the start register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The files table of the media store over real files, in an in-memory SQLite database. Uris:
 * content://media/external/{images,video}/media[/id] (rows of that media type) and
 * content://media/external/file[/id] (all rows). An insert names the file by _data; the columns it
 * leaves out are read from the file as the device's scanner does: mime type (from the extension),
 * media type, name, bucket (the parent folder), size, dates, image size and orientation, video size
 * and duration. Query, update and delete take the usual selection, arguments and sort order; a file
 * in shared storage that has no row yet gets one when a query asks for it by _data.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database has no name, so it lives only in memory and its rows are lost whenever the
        // provider is created again, while the device's media store keeps its rows on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, mime_type TEXT, media_type INTEGER, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                        + " orientation INTEGER, width INTEGER, height INTEGER, _size INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The media type a uri stands for (none for the files table), and the row id it names (-1 for none). */
    private static int mediaTypeOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) return FileColumns.MEDIA_TYPE_IMAGE;
        if (segments.contains("video")) return FileColumns.MEDIA_TYPE_VIDEO;
        return FileColumns.MEDIA_TYPE_NONE;
    }

    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The caller's selection narrowed to the uri's media type and row. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder(selection == null || selection.isEmpty() ? "1" : "(" + selection + ")");
        int type = mediaTypeOf(uri);
        if (type != FileColumns.MEDIA_TYPE_NONE) where.append(" AND media_type=").append(type);
        long id = idOf(uri);
        if (id >= 0) where.append(" AND _id=").append(id);
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // On the device (API 30+) a file written into shared storage has its row as soon as it exists;
        // here such a file gets its row when it is first asked for by path.
        File asked = (FileColumns.DATA + "=?").equals(selection) ? new File(selectionArgs[0]) : null;
        if (asked != null && asked.isFile() && asked.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent() + "/")) {
            db.insertWithOnConflict(TABLE, null, scan(asked, mediaTypeOf(uri)), SQLiteDatabase.CONFLICT_IGNORE);
        }
        // The cursor gets no notification uri here, so observers of a returned cursor hear of no
        // change, whereas the real provider sets one on the cursors it returns.
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // A collection uri, or an id with no row, gives null here, whereas the real provider
        // answers a collection uri with its directory type, such as vnd.android.cursor.dir/image.
        try (Cursor c = db.query(TABLE, new String[]{"mime_type"}, where(uri, null), null, null, null, null)) {
            return idOf(uri) >= 0 && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = scan(new File(values.getAsString(FileColumns.DATA)), mediaTypeOf(uri));
        row.putAll(values);
        long id = db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An update sends no change notification here, unlike the real provider, which notifies
        // observers of the changed uri.
        return db.update(TABLE, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting a row here leaves its file on disk, while the real provider also deletes the
        // media file the row stands for.
        int count = db.delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** What the scanner reads from the file; the uri's media type wins over the extension's. */
    private static ContentValues scan(File file, int uriType) {
        ContentValues row = new ContentValues();
        String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf('.') + 1) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        int type = uriType != FileColumns.MEDIA_TYPE_NONE ? uriType
                : mime == null ? FileColumns.MEDIA_TYPE_NONE
                : mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_NONE;
        File parent = file.getAbsoluteFile().getParentFile();
        row.put(FileColumns.DATA, file.getAbsolutePath());
        row.put(FileColumns.DISPLAY_NAME, file.getName());
        row.put(FileColumns.MIME_TYPE, mime);
        row.put(FileColumns.MEDIA_TYPE, type);
        // The device's bucket id is the hash of the lower-cased folder path.
        row.put(MediaStore.MediaColumns.BUCKET_ID, parent == null ? 0 : parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent == null ? "" : parent.getName());
        row.put(FileColumns.SIZE, file.length());
        row.put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        row.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        if (type == FileColumns.MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            row.put(FileColumns.WIDTH, Math.max(bounds.outWidth, 0));
            row.put(FileColumns.HEIGHT, Math.max(bounds.outHeight, 0));
            row.put(MediaStore.MediaColumns.ORIENTATION, orientation(file));
        } else if (type == FileColumns.MEDIA_TYPE_VIDEO) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(file.getPath());
                row.put(FileColumns.WIDTH, number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                row.put(FileColumns.HEIGHT, number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                row.put(MediaStore.MediaColumns.DURATION, number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (Exception e) {
                row.put(FileColumns.WIDTH, 0);
                row.put(FileColumns.HEIGHT, 0);
                row.put(MediaStore.MediaColumns.DURATION, 0);
            }
        }
        return row;
    }

    private static long number(String value) {
        return value == null ? 0 : Long.parseLong(value);
    }

    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
