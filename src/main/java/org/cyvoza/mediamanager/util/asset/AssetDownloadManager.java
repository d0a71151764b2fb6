/*
 * Wraps a Fetch download client, configured with OkHttp timeouts, parallel downloading, at most
 * three concurrent downloads and seven automatic retries, and routes every listener event to
 * persistDownload. Each event's Download is mapped to a DownloadInformation. Only records whose
 * identifier is 1, which RequestBuilder.withTypeDownload sets, are passed to the shared
 * AssetDownloader through handleDownloadState. RequestBuilder assembles requests, optionally with
 * a DownloadTag stored as Gson JSON. enqueue returns the request id that fetchDownload,
 * pauseDownload, resumeDownload and removeDownload accept. fetchDownload answers asynchronously:
 * with a callback the caller gets the mapped record, and without one the download is persisted
 * like an event.
 */
package org.cyvoza.mediamanager.util.asset;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import okhttp3.OkHttpClient;

public final class AssetDownloadManager {

    public static final Companion Companion;
    private final Context context;

    /**
     * Set once in the constructor; every public operation goes through this instance.
     */
    private Fetch fetch;

    static {
        Companion = new Companion(null);
    }

    public AssetDownloadManager(Context context) {
        OkHttpClient client;
        Intrinsics.checkNotNullParameter(
                context,
                "context"
        );
        this.context = context;
        // Reads may wait up to 30 seconds, while writes and connection setup time out after 10
        // seconds.
        client = new OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .build();

        // Progress is reported every 10 ms. Auto start lets queued downloads begin without an
        // explicit start call, and up to three run at once.
        FetchConfiguration configuration = (new FetchConfiguration.Builder(context.getApplicationContext()))
                .setAutoRetryMaxAttempts(7)
                .setHttpDownloader(new OkHttpDownloader(client, Downloader.FileDownloaderType.PARALLEL))
                .setNamespace("DownloadDataBase")
                .setProgressReportingInterval(10L).setDownloadConcurrentLimit(
                        3
                ).enableAutoStart(true)
                .enableLogging(true).build();
        this.fetch = Fetch.Impl.getInstance(configuration);
        // Every callback forwards its Download to dispatchUpdate whatever the event. Block
        // updates, progress ticks and state changes therefore all take the same persistence path.
        // Extra arguments such as the error, ETA and block counts are only null-checked or
        // ignored.
        this.fetch.addListener(new FetchListener() {
            @Override
            public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int blockCount) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                Intrinsics.checkNotNullParameter(
                        downloadBlock,
                        "downloadBlock"
                );

                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onError(Download download, Error error, Throwable throwable) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                Intrinsics.checkNotNullParameter(
                        error,
                        "error"
                );

                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onStarted(Download download, List downloadBlocks, int blockCount) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                Intrinsics.checkNotNullParameter(
                        downloadBlocks,
                        "downloadBlocks"
                );

                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onAdded(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onCancelled(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onCompleted(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onDeleted(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onPaused(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onRemoved(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onResumed(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onQueued(Download download, boolean waitingOnNetwork) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void onWaitingNetwork(Download download) {
                Intrinsics.checkNotNullParameter(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }
        });
    }

    /**
     * Static bridge called from the fetchDownload lambda.
     */
    public static void deliverResult(ResultCallback callback, AssetDownloadManager manager, Download download) {
        handleFetchedDownload(callback, manager, download);
    }

    /**
     * Static entry point used by each listener callback.
     */
    public static final void dispatchUpdate(AssetDownloadManager manager, Download download) {
        manager.persistDownload(download);
    }

    /**
     * With a callback, the caller receives the mapped record, which is null when the lookup
     * produced a null download. Without a callback, the download goes through persistDownload
     * instead.
     */
    private static final void handleFetchedDownload(ResultCallback callback, AssetDownloadManager this$0, Download download) {
        Intrinsics.checkNotNullParameter(
                this$0,
                "this$0"
        );

        if (callback != null) {
            callback.onResult(this$0.toDownloadInformation(download));
        } else {
            this$0.persistDownload(download);
        }
    }

    /**
     * Returns null for a null download. Several library states collapse into one status, as listed
     * below. Any state not listed throws NoWhenBranchMatchedException.
     */
    private final DownloadInformation toDownloadInformation(Download download) {
        if (download == null) {
            return null;
        }
        DownloadInformation.DownloadStatus status;
        switch (download.getStatus()) {
            case NONE:
            case ADDED:
            case QUEUED:
                status = DownloadInformation.DownloadStatus.PENDING;
                break;
            case DOWNLOADING:
                status = DownloadInformation.DownloadStatus.RUNNING;
                break;
            case PAUSED:
                status = DownloadInformation.DownloadStatus.PAUSED;
                break;
            case COMPLETED:
                status = DownloadInformation.DownloadStatus.SUCCESSFUL;
                break;
            case FAILED:
            case CANCELLED:
                status = DownloadInformation.DownloadStatus.FAILED;
                break;
            case REMOVED:
            case DELETED:
                status = DownloadInformation.DownloadStatus.REMOVED;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // The group id is stored as currentAccount and the identifier as typeDownload. Progress is
        // clamped to 1 to 100, so for example -1 becomes 1 and 150 becomes 100.
        DownloadInformation downloadInformation = new DownloadInformation(
                download.getId(),
                status,
                download.getTag(),
                download.getGroup(),
                RangesKt.coerceIn(download.getProgress(), 1, 100),
                download.getIdentifier()
        );

        // An error is attached only when getError() differs from NONE. The error message and file URI are
        // copied in every case.
        if (download.getError() != Error.NONE) {
            // The message holds only the library's numeric error value; a value v gives "Code ->
            // v".
            downloadInformation.setError(new Exception("Code -> " + download.getError().getValue()));
        }
        // The field named errorMessage receives the download's file path from getFile.
        downloadInformation.setErrorMessage(download.getFile());
        downloadInformation.setFileUri(download.getFileUri());
        return downloadInformation;
    }

    /**
     * Any download with an identifier other than 1 is mapped and then dropped. The mapping throws
     * for library states it does not list. The AssetDownloader singleton is looked up on every
     * qualifying call.
     */
    private final void persistDownload(Download download) {
        DownloadInformation downloadInformation;

        if (download != null) {
            downloadInformation = this.toDownloadInformation(download);
            if (downloadInformation != null) {
                if (downloadInformation.getTypeDownload() == 1L) {
                    AssetDownloader assetDownloader = AssetDownloader.Companion
                            .getInstance(this.context);
                    assetDownloader.handleDownloadState(
                            downloadInformation,
                            false
                    );
                }
            }
        }
    }

    /**
     * callback may be null. Fetch delivers the lookup result later to the lambda, which hands it
     * and the callback to handleFetchedDownload.
     */
    public final void fetchDownload(final int downloadID, final ResultCallback callback) {
        this.fetch.getDownload(
                downloadID,
                result -> AssetDownloadManager.deliverResult(
                        callback,
                        AssetDownloadManager.this,
                        result
                )
        );
    }

    /**
     * The ids taken by remove, pause and resume are the ones enqueue returns.
     */
    public final void removeDownload(int downloadID) {
        this.fetch.remove(downloadID);
    }

    public final void pauseDownload(int downloadID) {
        this.fetch.pause(downloadID);
    }

    public final void resumeDownload(int downloadID) {
        this.fetch.resume(downloadID);
    }

    /**
     * Both enqueue callbacks are null, so the id is returned without waiting for the library to
     * accept the request.
     */
    public final int enqueue(RequestBuilder builder) {
        Intrinsics.checkNotNullParameter(
                builder,
                "builder"
        );

        Request request = builder.build();
        fetch.enqueue(request, null, null);
        return request.getId();
    }

    public interface ResultCallback {
        public abstract void onResult(DownloadInformation result);
    }

    public static final class Companion {

        /**
         * Equivalent to calling the constructor; each call builds a new manager with its own
         * OkHttp client and listener.
         */
        public final AssetDownloadManager create(Context context) {
            Intrinsics.checkNotNullParameter(
                    context,
                    "context"
            );
            return new AssetDownloadManager(context);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Wraps a single Request created at construction. Setters change that Request in place, so
     * build returns the same object on every call. A groupId of -1 means no group is applied.
     */
    public static final class RequestBuilder {
        private DownloadTag tag;
        private final int groupId;
        private final Request request;

        public RequestBuilder(
                int groupId,
                String url,
                Uri uriFile
        ) {
            Intrinsics.checkNotNullParameter(
                    url,
                    "url"
            );
            Intrinsics.checkNotNullParameter(
                    uriFile,
                    "uriFile"
            );
            this.groupId = groupId;
            // The URL and destination URI are fixed here; later builder calls can change only the
            // tag, group, identifier, enqueue action and retry count.
            this.request = new Request(
                    url,
                    uriFile
            );
        }

        /**
         * The identifier becomes DownloadInformation.typeDownload; only withTypeDownload calls
         * this.
         */
        private RequestBuilder setIdentifier(long identifier) {
            request.setIdentifier(identifier);
            return this;
        }

        /**
         * Converts the File to a file URI and delegates to the Uri constructor.
         */
        public RequestBuilder(
                int groupId,
                String urlFile,
                File file
        ) {
            /*@param groupId group identifier of download
             * @param urlFile file to be downloaded
             * @param file download file*/
            this(
                    groupId,
                    urlFile,
                    Uri.fromFile(file)
            );
        }

        public final Request build() {
            // When a tag is present, it is stored on the request as Gson JSON of its four fields.
            if (tag != null) {
                request.setTag(
                        new com.google.gson.Gson().toJson(
                                tag
                        )
                );
            }
            // -1 leaves the Request's own group untouched.
            if (groupId != -1) {
                request.setGroupId(groupId);
            }
            // Tells Fetch how to treat a request that matches a download it already holds.
            request.setEnqueueAction(EnqueueAction.UPDATE_ACCORDINGLY);
            return request;
        }

        // marks the request with type 1, which is persisted once it updates
        public final RequestBuilder withTypeDownload() {
            setIdentifier(1L);
            return this;
        }

        /**
         * Overrides the client-wide limit of seven retries for this request only.
         */
        public final RequestBuilder setAutoRetryMaxAttempts(int attempts) {
            request.setAutoRetryMaxAttempts(attempts);
            return this;
        }

        /**
         * Four identifiers that travel with a download. They are sent through a Parcel, and build
         * also turns them into JSON for the request tag.
         */
        public static final class DownloadTag implements Parcelable {
            public static final Creator<DownloadTag> CREATOR = new DownloadTagCreator();
            private final long groupIdMessage;
            private final String idGalleryProfile;
            private final long idLocalMessage;
            private final long idMessage;

            @Override
            public final int describeContents() {
                return 0;
            }

            /**
             * Compares all four fields; idGalleryProfile may be null on both sides.
             */
            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                } else if (!(other instanceof DownloadTag)) {
                    return false;
                } else {
                    DownloadTag otherTag = (DownloadTag) other;
                    if (!Intrinsics.areEqual(
                            idGalleryProfile,
                            otherTag.idGalleryProfile
                    )) {
                        return false;
                    } else if (groupIdMessage != otherTag.groupIdMessage) {
                        return false;
                    } else if (idMessage != otherTag.idMessage) {
                        return false;
                    } else if (idLocalMessage != otherTag.idLocalMessage) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }

            @Override
            public int hashCode() {
                // A null profile id hashes as 0, so hashCode stays consistent with equals for null
                // profiles.
                int profileHash;
                if (idGalleryProfile == null) {
                    profileHash = 0;
                } else {
                    profileHash = idGalleryProfile.hashCode();
                }

                return (((profileHash * 31 + Long.hashCode(groupIdMessage)) * 31 + Long.hashCode(
                        idMessage)) * 31 + Long.hashCode(this.idLocalMessage));
            }

            @Override
            public String toString() {
                return "DataTAGDownloadManager(idGalleryProfile="
                        + idGalleryProfile
                        + ", groupIdMessage="
                        + groupIdMessage
                        + ", idMessage="
                        + idMessage
                        + ", idLocalMessage="
                        + idLocalMessage
                        + ')';
            }

            /**
             * The write order (profile string, then groupIdMessage, idMessage, idLocalMessage)
             * must match the read order in createFromParcel.
             */
            @Override
            public final void writeToParcel(Parcel dest, int flags) {
                Intrinsics.checkNotNullParameter(
                        dest,
                        "dest"
                );
                dest.writeString(idGalleryProfile);
                dest.writeLong(groupIdMessage);
                dest.writeLong(idMessage);
                dest.writeLong(this.idLocalMessage);
            }

            public DownloadTag(
                    String idGalleryProfile,
                    long groupIdMessage,
                    long idMessage,
                    long idLocalMessage
            ) {
                this.idGalleryProfile = idGalleryProfile;
                this.groupIdMessage = groupIdMessage;
                this.idMessage = idMessage;
                this.idLocalMessage = idLocalMessage;
            }

            public static final class DownloadTagCreator implements Creator {

                @Override
                public final DownloadTag createFromParcel(Parcel parcel) {
                    Intrinsics.checkNotNullParameter(
                            parcel,
                            "parcel"
                    );
                    // Java evaluates arguments left to right, so the reads happen in the same
                    // order writeToParcel wrote them.
                    return new DownloadTag(
                            parcel.readString(),
                            parcel.readLong(),
                            parcel.readLong(),
                            parcel.readLong()
                    );
                }

                @Override
                public final DownloadTag[] newArray(int size) {
                    return new DownloadTag[size];
                }
            }
        }
    }
}
