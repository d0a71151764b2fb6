/*
 * Snapshot of one Fetch download as AssetDownloadManager maps it: id, status, tag, group id stored
 * as currentAccount, clamped progress and type. An error, an error message and a file URI are set
 * after construction. equals, hashCode and toString use only the six constructor values, so the
 * three mutable fields never affect equality or hashing.
 */
package org.cyvoza.mediamanager.util.asset;

import android.net.Uri;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadInformation {
    /**
     * 1 marks downloads that AssetDownloadManager forwards to AssetDownloader; other values are
     * mapped and dropped.
     */
    private final long typeDownload;
    private Exception error;
    private Uri fileUri;
    private final String tag;
    private final DownloadStatus status;
    private final int id;
    /**
     * Kept within 1 to 100 by the mapping in AssetDownloadManager.
     */
    private final int progress;
    /**
     * AssetDownloadManager fills this with the download's file path, not with error text.
     */
    private String errorMessage;
    private final int currentAccount;

    public DownloadInformation(int id, DownloadStatus status, String tag, int currentAccount, int progress, long typeDownload) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.id = id;
        this.status = status;
        this.tag = tag;
        this.currentAccount = currentAccount;
        this.progress = progress;
        this.typeDownload = typeDownload;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public int getId() {
        return id;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public long getTypeDownload() {
        return typeDownload;
    }

    public void setError(Exception exception) {
        error = exception;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof DownloadInformation)) {
            return false;
        } else {
            DownloadInformation other = (DownloadInformation) object;
            if (id != other.id) {
                return false;
            } else if (status != other.status) {
                return false;
            } else if (!Intrinsics.areEqual(tag, other.tag)) {
                return false;
            } else if (currentAccount != other.currentAccount) {
                return false;
            } else if (progress != other.progress) {
                return false;
            } else if (typeDownload != other.typeDownload) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    public void setFileUri(Uri uri) {
        fileUri = uri;
    }

    @Override
    public int hashCode() {
        int hash = Integer.hashCode(id);
        hash = hash * 31 + status.hashCode();
        // A null tag hashes as 0, matching equals, which treats two null tags as equal.
        int tagHash = tag == null ? 0 : tag.hashCode();
        hash = hash * 31 + tagHash;
        hash = hash * 31 + Integer.hashCode(currentAccount);
        hash = hash * 31 + Integer.hashCode(progress);
        return hash * 31 + Long.hashCode(typeDownload);
    }

    @Override
    public String toString() {
        int id = this.id;
        DownloadStatus status = this.status;
        String tag = this.tag;
        int currentAccount = this.currentAccount;
        int progress = this.progress;
        long typeDownload = this.typeDownload;
        return "DownloadInformation(id=" + id + ", status=" + status + ", tag=" + tag + ", currentAccount=" + currentAccount + ", progress=" + progress + ", typeDownload=" + typeDownload + ")";
    }


    /**
     * Each status carries a fixed numeric code from 1 to 6 in declaration order; several library
     * states collapse into one status when a download is mapped.
     */
    public enum DownloadStatus {
        PENDING(1),
        RUNNING(2),
        PAUSED(3),
        SUCCESSFUL(4),
        FAILED(5),
        REMOVED(6);

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        private final int code;

        DownloadStatus(final int code) {
            this.code = code;
        }
    }

}
