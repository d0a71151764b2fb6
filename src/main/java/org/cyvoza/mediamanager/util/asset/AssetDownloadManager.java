package org.cyvoza.mediamanager.util.asset;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ba.f_2;
import ba.p_2;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lc.g_2;
import lc.m_2;

import okhttp3.OkHttpClient;

import xb.l_2;

/**
 * Every listener event funnels into persistDownload. From there, only downloads of type 1 reach
 * AssetDownloader.
 */
public final class AssetDownloadManager {

    public static final Companion Companion;
    private final Context context;

    private ba.e_2 fetch;

    static {
        Companion = new Companion(null);
    }

    public AssetDownloadManager(Context context) {
        OkHttpClient client;
        m_2.e(
                context,
                "context"
        );
        this.context = context;
        // OkHttp timeouts: 30 seconds to read, 10 to write and 10 to connect.
        client = new OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .build();

        f_2 configuration = (new f_2.a_2(context.getApplicationContext()))
                .e(7)
                .f(new na.a_2(client, la.e_2.a_2.PARALLEL))
                .g("DownloadDataBase")
                .h(10L).d(
                        3
                ).c(true)
                .b(true).a();
        this.fetch = ba.e_2.a.a(configuration);
        // Every callback shares one body. The event kind and extra arguments are ignored, and only
        // the download is passed on to dispatchUpdate.
        this.fetch.a(new ba.a_2() {
            @Override
            public void a(ba.b_2 download, la.c_2 downloadBlock, int blockCount) {
                m_2.e(
                        download,
                        "download"
                );
                m_2.e(
                        downloadBlock,
                        "downloadBlock"
                );

                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void b(ba.b_2 download, ba.d_2 error, Throwable throwable) {
                m_2.e(
                        download,
                        "download"
                );
                m_2.e(
                        error,
                        "error"
                );

                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void d(ba.b_2 download, long downloadedBytes, long totalBytes) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void e(ba.b_2 download, List downloadBlocks, int blockCount) {
                m_2.e(
                        download,
                        "download"
                );
                m_2.e(
                        downloadBlocks,
                        "downloadBlocks"
                );

                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void f(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void g(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void h(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void i(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void j(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void k(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void l(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void m(ba.b_2 download, boolean waitingOnNetwork) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }

            @Override
            public void n(ba.b_2 download) {
                m_2.e(
                        download,
                        "download"
                );
                AssetDownloadManager.dispatchUpdate(AssetDownloadManager.this, download);
            }
        });
    }

    public static void deliverResult(ResultCallback callback, AssetDownloadManager manager, ba.b_2 download) {
        deliverResult$lambda$2(callback, manager, download);
    }

    public static final void dispatchUpdate(AssetDownloadManager manager, ba.b_2 download) {
        manager.persistDownload(download);
    }

    /**
     * With a callback, the result is converted and handed over without being persisted. With a
     * null callback, it is persisted instead, so a single fetch never does both.
     */
    private static final void deliverResult$lambda$2(ResultCallback callback, AssetDownloadManager this$0, ba.b_2 download) {
        m_2.e(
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
     * below. Any state not listed throws l_2.
     */
    private final DownloadInformation toDownloadInformation(ba.b_2 download) {
        if (download == null) {
            return null;
        }
        DownloadInformation.DownloadStatus status;
        switch (download.d1()) {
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
            // Cancelled downloads also report FAILED, so callers cannot tell the two apart by
            // status alone.
            case FAILED:
            case CANCELLED:
                status = DownloadInformation.DownloadStatus.FAILED;
                break;
            case REMOVED:
            case DELETED:
                status = DownloadInformation.DownloadStatus.REMOVED;
                break;
            default:
                throw new l_2();
        }

        DownloadInformation downloadInformation = new DownloadInformation(
                download.getId(),
                status,
                download.b(),
                download.q0(),
                rc.e_2.g(download.U(), 1, 100),
                download.J()
        );

        // An error is attached only when r() differs from NONE. The error message and file URI are
        // copied in every case.
        if (download.r() != ba.d_2.NONE) {
            downloadInformation.setError(new Exception("Code -> " + download.r().g()));
        }
        downloadInformation.setErrorMessage(download.v0());
        downloadInformation.setFileUri(download.u1());
        return downloadInformation;
    }

    /**
     * Null downloads, and downloads of any type other than 1, are dropped without an update.
     */
    private final void persistDownload(ba.b_2 download) {
        DownloadInformation downloadInformation;

        if (download != null) {
            downloadInformation = this.toDownloadInformation(download);
            if (downloadInformation != null) {
                if (downloadInformation.getTypeDownload() == 1L) {
                    AssetDownloader assetDownloader = AssetDownloader.Companion
                            .getInstance(this.context);
                    AssetDownloader.updateDownload(
                            assetDownloader,
                            downloadInformation,
                            false,
                            2,
                            null
                    );
                }
            }
        }
    }

    /**
     * The lookup result goes through deliverResult, which persists it instead when callback is
     * null.
     */
    public final void fetchDownload(final int downloadID, final ResultCallback callback) {
        this.fetch.c(
                downloadID,
                result -> AssetDownloadManager.deliverResult(
                        callback,
                        AssetDownloadManager.this,
                        (ba.b_2) result
                )
        );
    }

    public final void removeDownload(int downloadID) {
        this.fetch.remove(downloadID);
    }

    public final void pauseDownload(int downloadID) {
        this.fetch.b(downloadID);
    }

    public final void resumeDownload(int downloadID) {
        this.fetch.e(downloadID);
    }

    /**
     * The returned id comes from the built request itself, not from the enqueue call.
     */
    public final int enqueue(RequestBuilder builder) {
        m_2.e(
                builder,
                "builder"
        );

        p_2 request = builder.build();
        ba.e_2.a_2.a(fetch, request, null, null, 6, null);
        return request.getId();
    }

    public interface ResultCallback {
        public abstract void onResult(DownloadInformation result);
    }

    public static final class Companion {

        public final AssetDownloadManager create(Context context) {
            m_2.e(
                    context,
                    "context"
            );
            return new AssetDownloadManager(context);
        }

        private Companion() {
        }

        /**
         * The marker argument is unused; this only forwards to the private constructor.
         */
        public Companion(g_2 $constructor_marker) {
            this();
        }
    }

    public static final class RequestBuilder {
        private DownloadTag tag;
        private final int groupId;
        private final p_2 request;

        public RequestBuilder(
                int groupId,
                String url,
                Uri uriFile
        ) {
            m_2.e(
                    url,
                    "url"
            );
            m_2.e(
                    uriFile,
                    "uriFile"
            );
            this.groupId = groupId;
            this.request = new p_2(
                    url,
                    uriFile
            );
        }

        /**
         * Private. withTypeDownload is its only caller and passes 1.
         */
        private RequestBuilder setLongOption(long l) {
            request.p(l);
            return this;
        }

        /**
         * Converts the file with Uri.fromFile and delegates, so it goes through the same checks as
         * the Uri constructor.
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

        /**
         * Mutates and returns the same request object each time, so repeated calls yield one
         * shared request.
         */
        public final p_2 build() {
            if (tag != null) {
                request.t(
                        new com.google.gson.e_2().l(
                                tag
                        )
                );
            }
            // A groupId of -1 leaves the group unset on the request.
            if (groupId != -1) {
                request.n(groupId);
            }
            request.l(ba.c_2.UPDATE_ACCORDINGLY);
            return request;
        }

        // marks the request with type 1, which is persisted once it updates
        public final RequestBuilder withTypeDownload() {
            setLongOption(1L);
            return this;
        }

        public final RequestBuilder setIntOption(int i) {
            request.e(i);
            return this;
        }

        /**
         * The parcel layout is the profile string, then groupIdMessage, idMessage and
         * idLocalMessage as longs. writeToParcel and createFromParcel must keep this order.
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

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                } else if (!(other instanceof DownloadTag)) {
                    return false;
                } else {
                    DownloadTag otherTag = (DownloadTag) other;
                    if (!m_2.a(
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
                int profileHash;
                if (idGalleryProfile == null) {
                    profileHash = 0;
                } else {
                    profileHash = idGalleryProfile.hashCode();
                }

                // A null profile contributes 0. equals and hashCode cover the same four fields.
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

            @Override
            public final void writeToParcel(Parcel dest, int flags) {
                m_2.e(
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
                    m_2.e(
                            parcel,
                            "parcel"
                    );
                    // Reads in write order. The constructor parameters follow the same order, so
                    // the positional arguments line up.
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
