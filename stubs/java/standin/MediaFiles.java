/*
 * Replaces MP4 and other containers with one format of its own: MediaMuxer collects tracks and
 * samples and writes them on stop, and MediaExtractor and MediaMetadataRetriever read that file
 * back, so only files written here can be read, whereas the real classes read and write standard
 * containers.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media container support, which Robolectric lacks: MediaMuxer writes,
 * and MediaExtractor and MediaMetadataRetriever read, one small container format of this folder's
 * own (tracks with their MediaFormat, then timed samples). The recorder stand-in writes its video
 * in the same format, with each frame as a PNG sample. Installed as Robolectric shadows by
 * src/test/resources/robolectric.properties.
 */
public final class MediaFiles {
    private static final int MAGIC = 0x544d4631;

    static final class Sample {
        final int track;
        final long timeUs;
        final int flags;
        final byte[] bytes;

        Sample(int track, long timeUs, int flags, byte[] bytes) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.bytes = bytes;
        }
    }

    static final class Media {
        final List<MediaFormat> tracks = new ArrayList<>();
        final List<Sample> samples = new ArrayList<>();

        int track(String mimePrefix) {
            for (int i = 0; i < tracks.size(); i++)
                if (tracks.get(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) return i;
            return -1;
        }

        long durationUs(int track) {
            MediaFormat format = tracks.get(track);
            if (format.containsKey(MediaFormat.KEY_DURATION)) return format.getLong(MediaFormat.KEY_DURATION);
            long last = 0;
            for (Sample sample : samples) if (sample.track == track) last = Math.max(last, sample.timeUs);
            return last;
        }

        void write(String path) throws IOException {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
                out.writeInt(MAGIC);
                out.writeInt(tracks.size());
                for (MediaFormat format : tracks) out.writeUTF(describe(format).toString());
                out.writeInt(samples.size());
                for (Sample sample : samples) {
                    out.writeInt(sample.track);
                    out.writeLong(sample.timeUs);
                    out.writeInt(sample.flags);
                    out.writeInt(sample.bytes.length);
                    out.write(sample.bytes);
                }
            } catch (Exception error) {
                throw new IOException("Could not write " + path, error);
            }
        }

        static Media read(String path) throws IOException {
            Media media = new Media();
            try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                if (in.readInt() != MAGIC) throw new IOException("Not a media file: " + path);
                for (int i = in.readInt(); i > 0; i--) media.tracks.add(format(new JSONObject(in.readUTF())));
                for (int i = in.readInt(); i > 0; i--) {
                    int track = in.readInt();
                    long time = in.readLong();
                    int flags = in.readInt();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    media.samples.add(new Sample(track, time, flags, bytes));
                }
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("Unreadable media file: " + path, error);
            }
            return media;
        }
    }

    static JSONObject describe(MediaFormat format) throws Exception {
        JSONObject value = new JSONObject();
        for (String key : format.getKeys()) {
            switch (format.getValueTypeForKey(key)) {
                case MediaFormat.TYPE_INTEGER: value.put("i:" + key, format.getInteger(key)); break;
                case MediaFormat.TYPE_LONG: value.put("l:" + key, format.getLong(key)); break;
                case MediaFormat.TYPE_FLOAT: value.put("f:" + key, (double) format.getFloat(key)); break;
                case MediaFormat.TYPE_STRING: value.put("s:" + key, format.getString(key)); break;
                case MediaFormat.TYPE_BYTE_BUFFER:
                    ByteBuffer buffer = format.getByteBuffer(key).duplicate();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    value.put("b:" + key, Base64.encodeToString(bytes, Base64.NO_WRAP));
                    break;
                default: break;
            }
        }
        return value;
    }

    static MediaFormat format(JSONObject value) throws Exception {
        MediaFormat format = new MediaFormat();
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            String tagged = keys.next(), key = tagged.substring(2);
            switch (tagged.charAt(0)) {
                case 'i': format.setInteger(key, value.getInt(tagged)); break;
                case 'l': format.setLong(key, value.getLong(tagged)); break;
                case 'f': format.setFloat(key, (float) value.getDouble(tagged)); break;
                case 's': format.setString(key, value.getString(tagged)); break;
                default: format.setByteBuffer(key, ByteBuffer.wrap(Base64.decode(value.getString(tagged), Base64.NO_WRAP)));
            }
        }
        return format;
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private final Media media = new Media();
        private String path;
        private boolean started;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            this.path = path;
            new FileOutputStream(path).close();
        }

        @Implementation
        protected void setOrientationHint(int degrees) { }

        @Implementation
        protected int addTrack(MediaFormat format) {
            if (started) throw new IllegalStateException("Muxer already started");
            media.tracks.add(format);
            return media.tracks.size() - 1;
        }

        @Implementation
        protected void start() { started = true; }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // An out-of-range track gives IllegalStateException here, where the real MediaMuxer
            // throws IllegalArgumentException.
            if (!started || track < 0 || track >= media.tracks.size()) throw new IllegalStateException("Muxer not ready");
            byte[] bytes = new byte[info.size];
            for (int i = 0; i < info.size; i++) bytes[i] = buffer.get(info.offset + i);
            media.samples.add(new Sample(track, info.presentationTimeUs, info.flags, bytes));
        }

        @Implementation
        protected void stop() throws IOException {
            if (!started) throw new IllegalStateException("Muxer not started");
            started = false;
            media.write(path);
        }

        @Implementation
        protected void release() { }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private Media media = new Media();
        private final TreeSet<Integer> selected = new TreeSet<>();
        private int current = -1;

        @Implementation
        protected void setDataSource(String path) throws IOException { media = Media.read(path); }

        @Implementation
        protected int getTrackCount() { return media.tracks.size(); }

        @Implementation
        protected MediaFormat getTrackFormat(int index) { return media.tracks.get(index); }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            current = next(-1);
        }

        private int next(int from) {
            for (int i = from + 1; i < media.samples.size(); i++)
                if (selected.contains(media.samples.get(i).track)) return i;
            return -1;
        }

        @Implementation
        protected boolean advance() {
            if (current >= 0) current = next(current);
            return current >= 0;
        }

        @Implementation
        protected long getSampleTime() { return current < 0 ? -1 : media.samples.get(current).timeUs; }

        @Implementation
        protected int getSampleFlags() { return current < 0 ? -1 : media.samples.get(current).flags; }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (current < 0) return -1;
            byte[] bytes = media.samples.get(current).bytes;
            for (int i = 0; i < bytes.length; i++) buffer.put(offset + i, bytes[i]);
            buffer.limit(offset + bytes.length);
            return bytes.length;
        }

        @Implementation
        protected void release() { }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private Media media;

        @Implementation
        protected void setDataSource(String path) {
            try {
                media = Media.read(path);
            } catch (IOException error) {
                throw new IllegalArgumentException(error);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            int video = media.track("video/");
            // Only three keys have answers; others such as video width and height give null here,
            // while the real class reads them from the file.
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return video < 0 ? null : "yes";
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return video < 0 ? null : "0";
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    long duration = 0;
                    for (int i = 0; i < media.tracks.size(); i++) duration = Math.max(duration, media.durationUs(i));
                    return String.valueOf(duration / 1000);
                default: return null;
            }
        }

        /** The video frame nearest to timeUs. */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // The option argument is ignored: the frame nearest in time is chosen whatever sync
            // mode is asked for.
            Sample nearest = null;
            int video = media.track("video/");
            for (Sample sample : media.samples)
                if (sample.track == video && (nearest == null
                        || Math.abs(sample.timeUs - timeUs) < Math.abs(nearest.timeUs - timeUs))) nearest = sample;
            return nearest == null ? null : BitmapFactory.decodeByteArray(nearest.bytes, 0, nearest.bytes.length);
        }

        @Implementation
        protected void release() { }

        @Implementation
        protected void close() { }
    }

    private MediaFiles() {
    }
}
