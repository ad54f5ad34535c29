/*
 * Bundles many single-method callbacks into one class that implements nine interfaces and forwards
 * each call to a static method elsewhere. One instance can thus stand in for an extractors
 * factory, an HLS or chunk extractor factory, a constructor supplier, an ID3 frame predicate, a
 * function, a version extractor, a consumer or a task continuation. The type field is fixed at
 * construction and read directly only by createExtractors(), extract and getOutputTextFormat to
 * pick a target. The static helpers use no instance state.
 */
package androidx.media3.exoplayer.drm;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.MediaParserHlsMediaChunkExtractor;
import androidx.media3.exoplayer.source.chunk.ChunkExtractor;
import androidx.media3.exoplayer.source.chunk.MediaParserChunkExtractor;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.c;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzdt;
import com.google.android.gms.internal.cast.zztj;
import com.google.android.gms.internal.measurement.zzbl;
import com.google.android.gms.internal.measurement.zzh;
import com.google.android.gms.internal.measurement.zzjl;
import com.google.android.gms.measurement.internal.zzfy;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import functional.ObjectFunction;

public final class ExtractorAdapter implements Consumer, HlsExtractorFactory, ChunkExtractor.Factory, DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, ExtractorsFactory, Id3Decoder.FramePredicate, ObjectFunction, LibraryVersionComponent.VersionExtractor, Continuation {
    /**
     * Fixed selector. createExtractors() maps 4, 5, 6, 8, 9, 10, 12 and 13 to their own sets and
     * sends any other value to TsExtractor, extract treats 25 apart, and getOutputTextFormat
     * treats 1 apart.
     */
    public final int type;

    public ExtractorAdapter(int i) {
        this.type = i;
    }

    /**
     * Sums the value zztj.zzz gives for i with i2 and i3; plain int addition, so a very large
     * total would wrap around.
     */
    public static int getSerializedSize(int i, int i2, int i3) {
        return zztj.zzz(i) + i2 + i3;
    }

    /**
     * Reads one strong binder, wraps it, then recycles the parcel, so the caller gives up the
     * parcel and must not touch it afterwards. An exception from the read skips the recycle.
     */
    public static IObjectWrapper readBinderWrapper(Parcel parcel) {
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return asInterface;
    }

    /**
     * Attaches an AtProtobuf property carrying tag i to the given builder and returns the built
     * descriptor.
     */
    public static FieldDescriptor describeField(int i, FieldDescriptor.Builder builder) {
        return builder.withProperty(AtProtobuf.builder().tag(i).build()).build();
    }

    // Validates the argument count for the operation before reading the item.
    public static Object getValidatedItem(zzbl operation, int i, List list, int i2) {
        // The operation name, expected count and list go to zzh.zzh first; only after it returns
        // is index i2 read, so an out-of-range i2 still throws from List.get.
        zzh.zzh(operation.name(), i, list);
        return list.get(i2);
    }

    /**
     * Returns a new mutable HashMap holding the one pair, so callers may add more entries; null
     * keys or values are stored as given.
     */
    public static HashMap singletonMap(String str, String str2) {
        HashMap hashMap = new HashMap();
        hashMap.put(str, str2);
        return hashMap;
    }

    /**
     * Appends i in decimal to str, for example "code " and 42 give "code 42", and passes that text
     * to zzdt.zzf after str2.
     */
    public static void logFormatted(int i, String str, String str2) {
        zzdt.zzf(str2, new StringBuilder(str).append(i).toString());
    }

    /**
     * Walks component.zzay() then zzd() and hands str to zza; logEvent takes the same path with
     * zzj() instead of zzd().
     */
    public static void logDebugMessage(zzfy component, String str) {
        component.zzay().zzd().zza(str);
    }

    /**
     * Only begins the struct with a fresh m_2 descriptor; the caller still has to write the fields
     * and a matching writeStructEnd.
     */
    public static void writeEmptyStruct(org.apache.thrift.protocol.i_2 protocol) {
        protocol.writeStructBegin(new org.apache.thrift.protocol.m_2());
    }

    /**
     * Same sum as getSerializedSize, with zzjl.zzA supplying the size for i.
     */
    public static int getSerializedSizeLite(int i, int i2, int i3) {
        return zzjl.zzA(i) + i2 + i3;
    }

    /**
     * Walks component.zzay() then zzj() and hands str to zza.
     */
    public static void logEvent(zzfy component, String str) {
        component.zzay().zzj().zza(str);
    }

    /**
     * Casts the argument to an EventDispatcher, so any other type throws ClassCastException, then
     * reports that the DRM keys were removed; type plays no part.
     */
    @Override
    public final void accept(Object obj) {
        ((DrmSessionEventListener.EventDispatcher) obj).drmKeysRemoved();
    }

    /**
     * Forwards a CuesWithTiming to CuesWithTimingSubtitle.a; any other input fails the cast.
     */
    @Override
    public final Object apply(Object obj) {
        return CuesWithTimingSubtitle.a((CuesWithTiming) obj);
    }

    /**
     * Passes all seven arguments unchanged to MediaParserHlsMediaChunkExtractor.a; an IOException
     * from it propagates.
     */
    @Override
    public final HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List list, TimestampAdjuster timestampAdjuster, Map map, ExtractorInput extractorInput, PlayerId playerId) throws IOException {
        return MediaParserHlsMediaChunkExtractor.a(uri, format, list, timestampAdjuster, map, extractorInput, playerId);
    }

    // The type selects which extractor set is created.
    @Override
    public final Extractor[] createExtractors() {
        switch (this.type) {
            case 4:
                return c.d();
            case 5:
                return AmrExtractor.a();
            case 6:
                return FlacExtractor.a();
            case 8:
                return Mp3Extractor.a();
            case 9:
                return FragmentedMp4Extractor.b();
            case 10:
                return OggExtractor.a();
            case 12:
                return Ac4Extractor.a();
            case 13:
                return PsExtractor.a();
            // Every unlisted type lands here, such as 7, 11 or any negative value.
            default:
                return TsExtractor.a();
        }
    }

    /**
     * Passes all six arguments unchanged to MediaParserChunkExtractor.a.
     */
    @Override
    public final ChunkExtractor createProgressiveMediaExtractor(int i, Format format, boolean z, List list, TrackOutput trackOutput, PlayerId playerId) {
        return MediaParserChunkExtractor.a(i, format, z, list, trackOutput, playerId);
    }

    /**
     * Answers the ID3 frame predicate by forwarding the five ints to Id3Decoder.a.
     */
    @Override
    public final boolean evaluate(int i, int i2, int i3, int i4, int i5) {
        return Id3Decoder.a(i, i2, i3, i4, i5);
    }

    /**
     * Hands this instance and the flag to the hls package's a_2.a, which builds the returned
     * factory.
     */
    @Override
    public final HlsExtractorFactory experimentalParseSubtitlesDuringExtraction_2(boolean z) {
        return androidx.media3.exoplayer.hls.a_2.a(this, z);
    }

    /**
     * Hands this instance and the flag to c.b.
     */
    @Override
    public final ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean z) {
        return c.b(this, z);
    }

    /**
     * Casts the argument to Context; type 25 goes to FirebaseCommonRegistrar.b and every other
     * type, including those used for extractor selection, goes to FirebaseCommonRegistrar.a.
     */
    @Override
    public final String extract(Object obj) {
        Context context = (Context) obj;
        switch (this.type) {
            case 25:
                return FirebaseCommonRegistrar.b(context);
            default:
                return FirebaseCommonRegistrar.a(context);
        }
    }

    /**
     * Forwards to DefaultExtractorsFactory.a, which may throw any of the four declared reflection
     * exceptions.
     */
    @Override
    public final Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return DefaultExtractorsFactory.a();
    }

    /**
     * Type 1 routes through the helper in the hls package, and every other type through the one in
     * the source.chunk package; both get this instance with the format.
     */
    @Override
    public final Format getOutputTextFormat(Format format) {
        switch (this.type) {
            case 1:
                return androidx.media3.exoplayer.hls.a_2.b(this, format);
            default:
                return androidx.media3.exoplayer.source.chunk.a_2.b(this, format);
        }
    }

    /**
     * Hands this instance and the parser factory to the hls package's a_2.c.
     */
    @Override
    public final HlsExtractorFactory setSubtitleParserFactory_2(SubtitleParser.Factory factory) {
        return androidx.media3.exoplayer.hls.a_2.c(this, factory);
    }

    /**
     * Continuation step: the finished Task goes to FcmBroadcastProcessor.c, and its return value
     * becomes the continued task's result.
     */
    @Override
    public final Object then(Task task) {
        return FcmBroadcastProcessor.c(task);
    }

    /**
     * This overload passes itself, the URI and the header map to c.a instead of switching on type
     * here.
     */
    @Override
    public final Extractor[] createExtractors(Uri uri, Map map) {
        return c.a(this, uri, map);
    }

    /**
     * Hands this instance and the flag to the source.chunk package's a_2.a.
     */
    @Override
    public final ChunkExtractor.Factory experimentalParseSubtitlesDuringExtraction(boolean z) {
        return androidx.media3.exoplayer.source.chunk.a_2.a(this, z);
    }

    /**
     * Hands this instance and the parser factory to the source.chunk package's a_2.c.
     */
    @Override
    public final ChunkExtractor.Factory setSubtitleParserFactory_3(SubtitleParser.Factory factory) {
        return androidx.media3.exoplayer.source.chunk.a_2.c(this, factory);
    }

    /**
     * Hands this instance and the parser factory to c.c.
     */
    @Override
    public final ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        return c.c(this, factory);
    }
}
