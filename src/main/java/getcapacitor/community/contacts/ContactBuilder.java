/*
 * Turns the rows of one Android contact, read from a ContactsContract Data cursor, into a single
 * JSObject for the Capacitor bridge. The caller makes one builder per contact id, calls applyRow
 * once for each data row of that contact with the cursor positioned on it, then calls toJSObject.
 * Each row's MIME type picks the section it fills. Name, organization, note and photo rows
 * overwrite earlier values, while phone, email, website and postal rows each add an array entry.
 * toJSObject leaves out every section that stayed empty.
 */
package getcapacitor.community.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;

public class ContactBuilder {
    /**
     * These are per-section accumulators written by applyRow and read by toJSObject. They start
     * empty, so toJSObject can spot an untouched section by its length.
     */
    private JSObject name;
    private JSObject organization;
    private JSObject birthday;
    /**
     * Stays null until a Note row arrives, which is how toJSObject tells whether to emit it.
     */
    private String note;
    /**
     * Copied into the output unchanged, even when no row was applied.
     */
    private String contactId;
    private JSArray phones;
    private JSArray emails;
    private JSArray urls;
    private JSArray postalAddresses;
    private JSObject image;

    ContactBuilder(String contactId) {
        // Every container is created up front so applyRow can put into it without null checks.
        name = new JSObject();
        organization = new JSObject();
        birthday = new JSObject();
        phones = new JSArray();
        emails = new JSArray();
        urls = new JSArray();
        postalAddresses = new JSArray();
        image = new JSObject();

        this.contactId = contactId;
    }

    // ─── read helpers ────────────────────────────────────────────────────────

    private String readString(Cursor cursor, String column) {
        // getColumnIndex gives -1 when the cursor's projection lacks the column. Each read helper
        // then returns null rather than reading index -1.
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getString(idx) : null;
    }

    private Integer readInteger(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getInt(idx) : null;
    }

    private Boolean readBoolean(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        // Only a stored value of exactly 1 counts as true; 0 or any other number gives false.
        return idx >= 0 ? cursor.getInt(idx) == 1 : null;
    }

    private String readBlobAsDataUrl(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        // Returns null both for a missing column and for a null blob.
        if (idx < 0) return null;
        byte[] bytes = cursor.getBlob(idx);
        if (bytes == null) return null;
        String mime = guessMimeType(bytes);
        // NO_WRAP keeps the base64 on one line, as a data URL needs; a blob recognised as JPEG
        // yields data:image/jpeg;base64,...
        return "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String guessMimeType(byte[] bytes) {
        try {
            // guessContentTypeFromStream peeks at the leading bytes and then rewinds, so it needs
            // a stream that supports mark and reset; the buffered wrapper supplies that.
            InputStream is = new BufferedInputStream(new ByteArrayInputStream(bytes));
            String mime = URLConnection.guessContentTypeFromStream(is);
            // Unrecognised bytes, and any exception below, fall back to image/png.
            return mime != null ? mime : "image/png";
        } catch (Exception e) {
            return "image/png";
        }
    }

    private Integer parseIntOrNull(String string) {
        try {
            // Turns a date part such as 03 into 3; text that is not a whole number becomes null
            // instead of aborting the row.
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ─── apply row ───────────────────────────────────────────────────────────

    public void applyRow(Cursor cursor) {
        String mime = readString(cursor, ContactsContract.Data.MIMETYPE);
        // Rows without a MIME type, or whose kind has no case below, are skipped.
        if (mime == null) return;

        switch (mime) {
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                // A later StructuredName row overwrites these keys, so the last one read wins.
                name.put("display",  readString(cursor, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                name.put("given",  readString(cursor, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                name.put("middle",  readString(cursor, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                name.put("family",  readString(cursor, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                name.put("prefix",  readString(cursor, ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                name.put("suffix",  readString(cursor, ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                break;

            case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                organization.put("company",  readString(cursor, ContactsContract.CommonDataKinds.Organization.COMPANY));
                organization.put("jobTitle",  readString(cursor, ContactsContract.CommonDataKinds.Organization.TITLE));
                organization.put("department",  readString(cursor, ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                break;

            case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                Integer type = readInteger(cursor, ContactsContract.CommonDataKinds.Event.TYPE);
                // Only birthday events are read; other event types fall through to break.
                if (type != null && type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    String startDate = readString(cursor, ContactsContract.CommonDataKinds.Event.START_DATE);
                    if (startDate != null) {
                        // Stripping -- handles the yearless form: --03-14 becomes 03-14 and splits
                        // to month 3, day 14. 1990-03-14 splits into year 1990, month 3, day 14.
                        // Any other part count is ignored.
                        String[] arr = (startDate.replace("--", "").split("-"));
                        if (arr.length == 2) {
                            birthday.put("month", parseIntOrNull(arr[0]));
                            birthday.put("day", parseIntOrNull(arr[1]));
                        } else if (arr.length == 3) {
                            birthday.put("year", parseIntOrNull(arr[0]));
                            birthday.put("month", parseIntOrNull(arr[1]));
                            birthday.put("day", parseIntOrNull(arr[2]));
                        }
                    }
                }
                break;

            case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                note = readString(cursor, ContactsContract.CommonDataKinds.Note.NOTE);
                break;

            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                String phone = readString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
                Integer phoneType = readInteger(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);
                // A phone row with no number or no type adds nothing. The type code is mapped to a
                // label string through ContactLabels, and the custom label column is kept beside
                // it.
                if (phone != null && phoneType != null) {
                    JSObject phoneJSData = new JSObject();
                    phoneJSData.put("type", (String) ContactLabels.phoneTypes.get(phoneType));
                    phoneJSData.put("label", readString(cursor, ContactsContract.CommonDataKinds.Phone.LABEL));
                    phoneJSData.put("isPrimary", readBoolean(cursor, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));

                    phoneJSData.put("number", phone);
                    phones.put(phoneJSData);
                }
                break;

            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                String email = readString(cursor, ContactsContract.CommonDataKinds.Email.ADDRESS);
                Integer emailType = readInteger(cursor, ContactsContract.CommonDataKinds.Email.TYPE);
                // Same rule as phones: both the address and the type must be present.
                if (email != null && emailType != null) {
                    JSObject emailJSData = new JSObject();
                    emailJSData.put("type", (String) ContactLabels.emailTypes.get(emailType));
                    emailJSData.put("label", readString(cursor, ContactsContract.CommonDataKinds.Email.LABEL));
                    emailJSData.put("isPrimary", readBoolean(cursor, ContactsContract.CommonDataKinds.Email.IS_PRIMARY));

                    emailJSData.put("address", email);
                    emails.put(emailJSData);
                }
                break;

            case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                String url = readString(cursor, ContactsContract.CommonDataKinds.Website.URL);
                // Each Website row appends its URL string as a bare array entry, with no type or
                // label.
                urls.put(url);
                break;

            case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                Integer postalType = readInteger(cursor, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                // Only the type is required here; every address part, including the formatted
                // form, may be null.
                if (postalType != null) {
                    JSObject addressJSData = new JSObject();
                    addressJSData.put("type", (String) ContactLabels.postalAddressTypes.get(postalType));
                    addressJSData.put("label", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                    addressJSData.put("isPrimary", readBoolean(cursor, ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY));

                    addressJSData.put("formatted", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    addressJSData.put("street", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    addressJSData.put("neighborhood", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                    addressJSData.put("city", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    addressJSData.put("region", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    addressJSData.put("postcode", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    addressJSData.put("country", readString(cursor, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    postalAddresses.put(addressJSData);
                }
                break;

            case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                String base64 = readBlobAsDataUrl(cursor, ContactsContract.CommonDataKinds.Photo.PHOTO);
                // A Photo row without a blob leaves any earlier image in place.
                if (base64 != null) {
                    image.put("base64String", base64);
                }
                break;
        }
    }

    // ─── build JSObject ──────────────────────────────────────────────────────

    public JSObject toJSObject() {
        JSObject data = new JSObject();
        // contactId is the only key present in every result.
        data.put("contactId", contactId);

        // Empty sections are left out rather than sent as {} or []. Note is tested for null
        // instead, so an empty note string is still included.
        if (name.length() > 0) data.put("name", name);
        if (organization.length() > 0) data.put("organization", organization);
        if (birthday.length() > 0) data.put("birthday", birthday);
        if (note != null) data.put("note", note);
        if (phones.length() > 0) data.put("phones", phones);
        if (emails.length() > 0) data.put("emails", emails);
        if (urls.length() > 0) data.put("urls", urls);
        if (postalAddresses.length() > 0) data.put("postalAddresses", postalAddresses);
        if (image.length() > 0) data.put("image", image);

        return data;
    }
}
