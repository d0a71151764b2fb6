/*
 * Holds one asset download's type, version and source URL, plus the downloaded URI, download id
 * and status, which change as the download moves on, and serializes it with kotlinx.serialization.
 * The nested $serializer describes six elements in a fixed index order. serialize goes through
 * write$Self, while deserialize records each element it reads as a bit in a seenFields mask. The
 * synthetic constructor checks that mask and fills in defaults for absent elements. Equality,
 * hashing and toString use only the three required fields, so two models for the same type,
 * version and URL compare equal whatever their id or status.
 */
package org.cyvoza.mediamanager.util.asset;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ByteSerializer;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AssetDownloadDataModel {

    public static final Companion Companion = new Companion(null);
    /**
     * Indexed by element position: slots 0 and 5 hold enum serializers for the type and the
     * status. The other slots are null because those elements use built-in serializers chosen in
     * $serializer.childSerializers.
     */
    private static final KSerializer[] childSerializers = {
            EnumsKt.createSimpleEnumSerializer("org.cyvoza.mediamanager.util.asset.AssetUtils.TypeAssetUtils", AssetDownloader.AssetType.values()),
            null,
            null,
            null,
            null,
            EnumsKt.createSimpleEnumSerializer("org.cyvoza.mediamanager.util.asset.AssetUtils.StatusAssetUtils", AssetDownloader.AssetStatus.values())
    };
    /**
     * Element 3; stays null until a URI is set or decoded.
     */
    private String uriDownloaded;
    /**
     * -1 means no id has been assigned; it is also the default value that write$Self skips.
     */
    private int downloadId; //TODO:esto es necesario?
    /**
     * Element 5; starts as PENDING, which is also the default that write$Self skips.
     */
    private AssetDownloader.AssetStatus status;
    private final AssetDownloader.AssetType typeFile;
    private final String urlDownload;
    /**
     * Signed byte, so only -128 to 127 can be stored; it is part of the model's identity in equals
     * and hashCode.
     */
    private byte version;

    /**
     * Used by deserialize. Bit values in seenFields: 1 typeFile, 2 version, 4 urlDownload, 8
     * uriDownloaded, 0x10 downloadId, 0x20 status. Example: seenFields 0x0F keeps the decoded URI
     * but sets downloadId to -1 and status to PENDING. The marker parameter only sets this
     * signature apart and is passed null.
     */
    public AssetDownloadDataModel(
            int seenFields,
            AssetDownloader.AssetType typeFile,
            byte version,
            String urlDownload,
            String uriDownloaded,
            int downloadId,
            AssetDownloader.AssetStatus status,
            SerializationConstructorMarker serializationConstructorMarker
    ) {
        // typeFile, version and urlDownload are required
        if (7 != (seenFields & 7)) {
            // Example: seenFields 5, with version absent, gives 5 & 7 = 5, so a
            // MissingFieldException is thrown that names the missing element from the descriptor.
            PluginExceptionsKt.throwMissingFieldException(seenFields, 7, $serializer.INSTANCE.getDescriptor());
        }
        this.typeFile = typeFile;
        this.version = version;
        this.urlDownload = urlDownload;
        if ((seenFields & 8) == 0) {
            this.uriDownloaded = null;
        } else {
            this.uriDownloaded = uriDownloaded;
        }
        if ((seenFields & 0x10) == 0) {
            this.downloadId = -1;
        } else {
            this.downloadId = downloadId;
        }
        // With no status element, PENDING is used, the same default as the public constructor; the
        // early return skips the decoded value.
        if ((seenFields & 0x20) == 0) {
            this.status = AssetDownloader.AssetStatus.PENDING;
            return;
        }
        this.status = status;
    }

    /**
     * Creates a model for a new download: the URI is null, the id is -1 and the status is PENDING,
     * the same defaults the decoder fills in for absent elements.
     */
    public AssetDownloadDataModel(
            AssetDownloader.AssetType typeFile,
            byte version,
            String urlDownload
    ) {
        Intrinsics.checkNotNullParameter(typeFile, "typeFile");
        Intrinsics.checkNotNullParameter(urlDownload, "urlDownload");
        this.typeFile = typeFile;
        this.version = version;
        this.urlDownload = urlDownload;
        this.downloadId = -1;
        this.status = AssetDownloader.AssetStatus.PENDING;
    }

    /**
     * Returns the shared static array itself, so callers must not change its slots.
     */
    public static final KSerializer[] getChildSerializers() {
        return childSerializers;
    }

    /**
     * The three required elements are always written in index order. Each optional one is written
     * when it differs from its default or when the encoder's configuration asks for defaults.
     * Example: a new model with downloadId -1 and status PENDING writes only elements 0 to 2
     * unless the format encodes defaults.
     */
    public static final void write$Self(AssetDownloadDataModel self, CompositeEncoder output, SerialDescriptor serialDesc) {
        KSerializer[] serializers = AssetDownloadDataModel.childSerializers;
        output.encodeSerializableElement(serialDesc, 0, serializers[0], self.typeFile);
        output.encodeByteElement(serialDesc, 1, self.version);
        output.encodeStringElement(serialDesc, 2, self.urlDownload);
        // optional fields are only written when they differ from their defaults
        if (output.shouldEncodeElementDefault(serialDesc, 3) || self.uriDownloaded != null) {
            output.encodeNullableSerializableElement(serialDesc, 3, StringSerializer.INSTANCE, self.uriDownloaded);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 4) || self.downloadId != -1) {
            output.encodeIntElement(serialDesc, 4, self.downloadId);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 5) || self.status != AssetDownloader.AssetStatus.PENDING) {
            output.encodeSerializableElement(serialDesc, 5, serializers[5], self.status);
        }
    }

    public final int getDownloadId() {
        return this.downloadId;
    }

    public final AssetDownloader.AssetStatus getStatus() {
        return this.status;
    }

    public final AssetDownloader.AssetType getTypeFile() {
        return this.typeFile;
    }

    public final String getUriDownloaded() {
        return this.uriDownloaded;
    }

    /**
     * Ignores uriDownloaded, downloadId and status, so a model keeps the same equality and hash
     * while its download progresses, even inside a hash set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof AssetDownloadDataModel)) {
            return false;
        } else {
            AssetDownloadDataModel other = (AssetDownloadDataModel) o;
            if (this.typeFile != other.typeFile) {
                return false;
            } else if (this.version != other.version) {
                return false;
            } else if (!Intrinsics.areEqual(this.urlDownload, other.urlDownload)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public final String getUrlDownload() {
        return this.urlDownload;
    }

    public final void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public final void setStatus(AssetDownloader.AssetStatus status) {
        // Null is rejected here, so status stays non-null through this setter.
        Intrinsics.checkNotNullParameter(status, "<set-?>");
        this.status = status;
    }

    /**
     * Mixes the same three fields as equals with factor 31, and relies on typeFile and urlDownload
     * being non-null.
     */
    @Override
    public int hashCode() {
        return (this.typeFile.hashCode() * 31 + Byte.hashCode(this.version)) * 31 + this.urlDownload.hashCode();
    }

    public final void setUriDownloaded(String uriDownloaded) {
        this.uriDownloaded = uriDownloaded;
    }

    @Override
    public String toString() {
        AssetDownloader.AssetType typeFile = this.typeFile;
        byte version = this.version;
        String urlDownload = this.urlDownload;
        // The version is widened to int, so it prints as a number.
        return "AssetDownloadDataModel(typeFile=" + typeFile + ", version=" + (int) version + ", urlDownload=" + urlDownload + ")";
    }

    /**
     * The singleton serializer. Its descriptor lists the six elements in the same index order that
     * write$Self, deserialize and the seenFields bits use.
     */
    public static final class $serializer implements GeneratedSerializer {

        public static final $serializer INSTANCE = new $serializer();
        private static final SerialDescriptor descriptor;

        static {
            // The name given is the serial name. The true flag on elements 3 to 5 marks them
            // optional, which is what lets encoded data leave them out.
            PluginGeneratedSerialDescriptor classDescriptor = new PluginGeneratedSerialDescriptor("org.cyvoza.mediamanager.util.asset.AssetDownloadDataModel", INSTANCE, 6);
            classDescriptor.addElement("typeFile", false);
            classDescriptor.addElement("version", false);
            classDescriptor.addElement("urlDownload", false);
            classDescriptor.addElement("uriDownloaded", true);
            classDescriptor.addElement("downloadId", true);
            classDescriptor.addElement("status", true);
            descriptor = classDescriptor;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            KSerializer[] serializers = AssetDownloadDataModel.getChildSerializers();
            KSerializer typeFileSerializer = serializers[0];
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            KSerializer nullableStringSerializer = BuiltinSerializersKt.getNullable(stringSerializer);
            KSerializer statusSerializer = serializers[5];
            return new KSerializer[]{
                    typeFileSerializer,
                    ByteSerializer.INSTANCE,
                    stringSerializer,
                    nullableStringSerializer,
                    IntSerializer.INSTANCE,
                    statusSerializer
            };
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridges the untyped interface method; a value of any other type throws
            // ClassCastException.
            serialize(encoder, (AssetDownloadDataModel) value);
        }

        @Override
        public final AssetDownloadDataModel deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(
                    decoder,
                    "decoder"
            );

            SerialDescriptor descriptor = getDescriptor();
            CompositeDecoder composite = decoder.beginStructure(descriptor);
            KSerializer[] serializers = AssetDownloadDataModel.getChildSerializers();

            AssetDownloader.AssetStatus status;
            AssetDownloader.AssetType typeFile;
            String uriDownloaded;
            int downloadId;
            String urlDownload;
            int seenFields;
            byte version;
            if (composite.decodeSequentially()) {
                // all elements are decoded in order
                typeFile = (AssetDownloader.AssetType) composite.decodeSerializableElement(descriptor, 0, serializers[0], null);
                version = composite.decodeByteElement(descriptor, 1);
                urlDownload = composite.decodeStringElement(descriptor, 2);
                uriDownloaded = (String) composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, null);
                downloadId = composite.decodeIntElement(descriptor, 4);
                status = (AssetDownloader.AssetStatus) composite.decodeSerializableElement(descriptor, 5, serializers[5], null);
                // 63 is 0x3F, with all six bits set, so the constructor keeps every decoded value.
                seenFields = 63;
            } else {
                // Placeholders for elements that may never arrive; the constructor ignores each
                // one unless its bit gets set.
                boolean reading = true;
                downloadId = 0;
                version = 0;
                typeFile = null;
                urlDownload = null;
                uriDownloaded = null;
                status = null;
                seenFields = 0;
                while (reading) {
                    int index = composite.decodeElementIndex(descriptor);
                    switch (index) {
                        // DECODE_DONE ends the element loop.
                        case CompositeDecoder.DECODE_DONE:
                            reading = false;
                            continue;
                        case 0:
                            // If an index repeats, the later value replaces the earlier one and
                            // the bit simply stays set.
                            typeFile = (AssetDownloader.AssetType) composite.decodeSerializableElement(descriptor, 0, serializers[0], typeFile);
                            seenFields |= 1;
                            continue;
                        case 1:
                            version = composite.decodeByteElement(descriptor, 1);
                            seenFields |= 2;
                            continue;
                        case 2:
                            urlDownload = composite.decodeStringElement(descriptor, 2);
                            seenFields |= 4;
                            continue;
                        case 3:
                            uriDownloaded = (String) composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer.INSTANCE, uriDownloaded);
                            seenFields |= 8;
                            continue;
                        case 4:
                            downloadId = composite.decodeIntElement(descriptor, 4);
                            seenFields |= 0x10;
                            continue;
                        case 5:
                            status = (AssetDownloader.AssetStatus) composite.decodeSerializableElement(descriptor, 5, serializers[5], status);
                            seenFields |= 0x20;
                            continue;
                        // Any index outside 0 to 5 throws UnknownFieldException carrying that index.
                        default:
                            throw new UnknownFieldException(index);
                    }
                }
            }

            // Pairs with decoder.beginStructure above and runs only after every element is read.
            composite.endStructure(descriptor);
            return new AssetDownloadDataModel(
                    seenFields,
                    typeFile,
                    version,
                    urlDownload,
                    uriDownloaded,
                    downloadId,
                    status,
                    null
            );
        }

        /**
         * Both arguments must be non-null; write$Self fills in the structure between
         * beginStructure and endStructure.
         */
        public final void serialize(Encoder encoder, AssetDownloadDataModel value) {
            Intrinsics.checkNotNullParameter(
                    encoder,
                    "encoder"
            );
            Intrinsics.checkNotNullParameter(
                    value,
                    "value"
            );

            SerialDescriptor descriptor = getDescriptor();
            // write$Self writes everything between this call and output.endStructure below.
            CompositeEncoder output = encoder.beginStructure(descriptor);

            write$Self(
                    value,
                    output,
                    descriptor
            );
            output.endStructure(descriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            // The model has no type parameters, so the library's default implementation is used.
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns the same singleton that the outer class's serial descriptor is built from.
         */
        public final KSerializer<AssetDownloadDataModel> serializer() {
            return $serializer.INSTANCE;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
