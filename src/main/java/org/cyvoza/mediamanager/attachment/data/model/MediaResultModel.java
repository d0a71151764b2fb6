/*
 * Holds a media item's path, URI and MIME type as three required strings and carries a
 * kotlinx.serialization serializer for them. Writing goes through Serializer.serialize, which
 * opens a structure and hands off to writeSelf to emit the elements in index order 0, 1, 2.
 * Reading takes the elements either sequentially or by index and records each one in a bit mask.
 * The mask goes to the marker constructor, which refuses to build the object unless all three bits
 * are set. Companion.serializer returns the single Serializer instance.
 */
package org.cyvoza.mediamanager.attachment.data.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

public final class MediaResultModel {
    /**
     * Static entry point through which callers reach the serializer.
     */
    public static final Companion Companion = new Companion(null);
    private final String path;
    private final String uri;
    private final String mimeType;

    /**
     * Stateless singleton; the descriptor is built once in the static block and shared by every
     * call.
     */
    public static final class Serializer implements GeneratedSerializer {
        public static final Serializer INSTANCE = new Serializer();
        private static final SerialDescriptor descriptor;

        static {
            // The element count 3 must match the addElement calls below and the indices 0 to 2
            // used in deserialize and writeSelf.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("org.cyvoza.mediamanager.attachment.data.model.MediaResultModel", INSTANCE, 3);
            // The false flag marks each element as not optional, so input that lacks one fails the
            // mask check in the marker constructor.
            pluginGeneratedSerialDescriptor.addElement("path", false);
            pluginGeneratedSerialDescriptor.addElement("uri", false);
            pluginGeneratedSerialDescriptor.addElement("mimeType", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        private Serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // One serializer per element in descriptor order, and all three are plain strings.
            return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, Object obj) {
            // Bridge from the untyped interface method; any object that is not a MediaResultModel
            // fails the cast.
            serialize(encoder, (MediaResultModel) obj);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            // Uses the interface default, as this class has no type parameters.
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public final MediaResultModel deserialize(Decoder decoder) {
            String path;
            String uri;
            String mimeType;
            // Bit mask of the elements that were read; all three are required.
            int seen;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor desc = descriptor;
            CompositeDecoder input = decoder.beginStructure(desc);
            // In sequential mode the format delivers the elements in declared order, so each index
            // is read directly and the mask is set to 7, the bits 1, 2 and 4 together.
            if (input.decodeSequentially()) {
                path = input.decodeStringElement(desc, 0);
                uri = input.decodeStringElement(desc, 1);
                mimeType = input.decodeStringElement(desc, 2);
                seen = 7;
            } else {
                // These nulls are placeholders only; a field that is never read leaves its bit
                // clear, and the constructor throws before a null could be stored.
                path = null;
                uri = null;
                mimeType = null;
                seen = 0;
                boolean reading = true;
                while (reading) {
                    // DECODE_DONE means the structure has ended; other indices may come in any order, and a
                    // repeated one overwrites the earlier value.
                    int index = input.decodeElementIndex(desc);
                    if (index == CompositeDecoder.DECODE_DONE) {
                        reading = false;
                    } else if (index == 0) {
                        path = input.decodeStringElement(desc, 0);
                        seen |= 1;
                    } else if (index == 1) {
                        uri = input.decodeStringElement(desc, 1);
                        seen |= 2;
                    } else {
                        if (index != 2) {
                            // Only indices 0 to 2 exist in the descriptor, so any other value is
                            // rejected.
                            throw new UnknownFieldException(index);
                        }
                        mimeType = input.decodeStringElement(desc, 2);
                        seen |= 4;
                    }
                }
            }
            // Closes the structure after all reads so the decoder can consume its end before the
            // object is built.
            input.endStructure(desc);
            // For example, input with only path and uri gives seen = 3, and the constructor then
            // throws a missing-field exception.
            return new MediaResultModel(seen, path, uri, mimeType, null);
        }

        public final void serialize(Encoder encoder, MediaResultModel value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor desc = descriptor;
            CompositeEncoder output = encoder.beginStructure(desc);
            // beginStructure and endStructure bracket writeSelf, which itself opens nothing.
            MediaResultModel.writeSelf(value, output, desc);
            output.endStructure(desc);
        }
    }

    public int hashCode() {
        // Combines the field hashes with multiplier 31 in the order path, uri, mimeType, the same
        // three fields that equals compares.
        return (((this.path.hashCode() * 31) + this.uri.hashCode()) * 31) + this.mimeType.hashCode();
    }

    public String toString() {
        return "MediaResultModel(path=" + this.path + ", uri=" + this.uri + ", mimeType=" + this.mimeType + ")";
    }

    /**
     * The public constructor rejects null for any of the three values.
     */
    public MediaResultModel(String path, String uri, String mimeType) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        this.path = path;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    /**
     * Used only by the deserializer; seenMask is the mask of elements read.
     */
    public MediaResultModel(int seenMask, String path, String uri, String mimeType, SerializationConstructorMarker serializationConstructorMarker) {
        // 7 is the mask with all three element bits. For example, seenMask 5 (path and mimeType
        // read) gives 5 & 7 = 5, which is not 7, so the library reports the missing element using
        // the descriptor.
        if (7 != (seenMask & 7)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 7, Serializer.INSTANCE.getDescriptor());
        }
        this.path = path;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaResultModel)) {
            return false;
        }
        MediaResultModel mediaResultModel = (MediaResultModel) other;
        if (!Intrinsics.areEqual(this.path, mediaResultModel.path) || !Intrinsics.areEqual(this.uri, mediaResultModel.uri) || !Intrinsics.areEqual(this.mimeType, mediaResultModel.mimeType)) {
            return false;
        }
        return true;
    }

    /**
     * Writes all three fields unconditionally in index order, matching the descriptor; the caller
     * must already have begun the structure on output.
     */
    public static final void writeSelf(MediaResultModel self, CompositeEncoder output, SerialDescriptor serialDesc) {
        output.encodeStringElement(serialDesc, 0, self.path);
        output.encodeStringElement(serialDesc, 1, self.uri);
        output.encodeStringElement(serialDesc, 2, self.mimeType);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the shared singleton rather than a new serializer.
         */
        public final KSerializer serializer() {
            return Serializer.INSTANCE;
        }

        /**
         * Only forwards to the private constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
