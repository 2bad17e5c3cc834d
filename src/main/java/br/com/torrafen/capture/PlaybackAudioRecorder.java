/*
 * Captures audio that other apps play through a MediaProjection as 48 kHz stereo 16-bit PCM,
 * encodes it to AAC-LC and writes it into an MP4 file. The constructor builds the AudioRecord, the
 * encoder and the muxer. start launches a worker thread running capture, which reads PCM, feeds
 * the encoder and calls drain to move encoded frames into the muxer. requestStop sets a volatile
 * flag that the loop checks, and finishAndDescribe waits for the thread before reporting the
 * result as JSON. release tears everything down once, whichever path reaches it first.
 */
package br.com.torrafen.capture;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/** Records internal playback audio to AAC on a background thread; no microphone input is used. */
final class PlaybackAudioRecorder {
    static final int SAMPLE_RATE = 48_000;
    static final int CHANNELS = 2;
    static final int BITRATE = 128_000;
    /**
     * Bytes per stereo 16-bit frame: 2 channels × 2 bytes = 4. It keeps every encoder input a
     * whole number of frames.
     */
    private static final int FRAME_BYTES = CHANNELS * Short.BYTES;

    /**
     * Called from the capture thread when recording fails without a stop having been requested.
     */
    interface FailureListener { void failed(Exception exception); }

    private final AudioRecord input;
    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final File file;
    private final long maximumFrames;
    private final FailureListener failureListener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private int muxerTrack = -1;
    private long epochNs;
    private long recordStartNs;
    private long capturedFrames;
    private long encodedSamples;
    private boolean muxerStarted;
    private boolean released;
    /**
     * Volatile because the capture thread reads it while the caller's thread sets it.
     */
    private volatile boolean stopRequested;
    private volatile Exception failure;
    private Thread thread;
    /**
     * Long.MIN_VALUE means no encoded frame has been written yet; drain then stores the first
     * presentation time so output timestamps start at zero.
     */
    private long firstEncodedPtsUs = Long.MIN_VALUE;
    private long startOffsetUs;
    private int peakPcm16;
    private long encodedBytes;
    /**
     * Replaced only when the first read finds a plausible AudioRecord boottime timestamp.
     */
    private String timingSource = "read_completion_estimate";

    PlaybackAudioRecorder(MediaProjection projection, File file, long maximumMs,
            FailureListener listener) throws IOException {
        this.file = file;
        // Frame cap from the duration limit, e.g. 60,000 ms × 48,000 / 1000 = 2,880,000 frames.
        maximumFrames = maximumMs * SAMPLE_RATE / 1000L;
        failureListener = listener;
        Exception startupFailure = null;
        AudioRecord record = null;
        MediaCodec codec = null;
        try {
            // Only playback tagged with media, game or unknown usage is captured.
            AudioPlaybackCaptureConfiguration configuration =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // Zero or a negative error code from getMinBufferSize means this format cannot be
            // recorded.
            if (minimum <= 0) throw new IOException("O aparelho não suporta a captura de áudio interno em 48 kHz.");
            record = new AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(configuration)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum * 4, 32 * 1024)).build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("O Android não iniciou o áudio interno.");
            }
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer is created last, so any failure leaves only the record and the codec to
            // release below.
            muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Final fields are assigned only on success; every failure falls through to the
            // cleanup after the catch.
            input = record; encoder = codec; return;
        } catch (Exception exception) {
            startupFailure = exception;
        }
        if (record != null) record.release();
        if (codec != null) {
            // stop may throw if the codec never reached the running state; release still runs.
            try { codec.stop(); } catch (RuntimeException ignored) { /* released below */ }
            codec.release();
        }
        throw new IOException("Não foi possível preparar o áudio interno: "
                + startupFailure.getMessage(), startupFailure);
    }

    void start(long sessionEpochNs) throws IOException {
        epochNs = sessionEpochNs;
        // Taken from the same boottime clock that TIMEBASE_BOOTTIME uses, so capture can judge
        // whether a reported timestamp belongs to this session.
        recordStartNs = SystemClock.elapsedRealtimeNanos();
        try {
            input.startRecording();
            // startRecording can return without recording; the state check turns that into an
            // error.
            if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("A captura do áudio interno não foi autorizada.");
            }
            thread = new Thread(this::capture, "torrafen-internal-audio");
            thread.start();
        } catch (Exception exception) {
            // Released here because no capture thread exists yet to do it.
            release();
            throw new IOException("Não foi possível iniciar o áudio interno.", exception);
        }
    }

    void requestStop() {
        stopRequested = true;
        // Stopping the AudioRecord ends a pending blocking read, so the loop gets to see the flag.
        try { if (input.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) input.stop(); }
        catch (RuntimeException ignored) { /* reading loop observes the stop flag */ }
        // Without a capture thread, nothing else would release the resources.
        if (thread == null) release();
    }

    JSONObject finishAndDescribe() throws Exception {
        requestStop();
        if (thread != null) {
            // Waits at most 12 s; a thread still running leaves resources and files untouched and
            // raises an error.
            thread.join(12_000L);
            if (thread.isAlive()) throw new IOException("O áudio interno não finalizou a tempo; os arquivos locais foram preservados.");
        }
        if (failure != null) throw new IOException("Falha na gravação de áudio interno: "
                + failure.getMessage(), failure);
        // Requires captured frames, at least one encoded sample written and a non-empty output
        // file.
        if (capturedFrames == 0L || encodedSamples == 0L || !file.isFile() || file.length() == 0L) {
            throw new IOException("Nenhuma faixa de áudio interno foi concluída.");
        }
        // A peak above 8 out of 32768 counts as signal; anything lower is reported as "silent".
        boolean detected = peakPcm16 > 8;
        return new JSONObject().put("mode", "internal")
                .put("status", detected ? "recorded" : "silent")
                .put("codec", "AAC-LC").put("sampleRate", SAMPLE_RATE).put("channels", CHANNELS)
                .put("capturedFrames", capturedFrames).put("startOffsetMs", startOffsetUs / 1000L)
                .put("signalDetected", detected).put("peakPcm16", peakPcm16)
                .put("timingSource", timingSource)
                .put("claim", "Internal playback only. Other apps may block capture; silence does not establish whether content was absent or blocked. No microphone input was used.");
    }
    long startOffsetUs() { return startOffsetUs; }
    File file() { return file; }

    private void capture() {
        byte[] buffer = new byte[8192];
        try {
            // Runs until a stop or the frame cap; either way, the encoder is then flushed below.
            while (!stopRequested && capturedFrames < maximumFrames) {
                int read = input.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                // A negative result after requestStop comes from the stopped AudioRecord and ends
                // the loop; otherwise it is an error.
                if (read < 0) {
                    if (!stopRequested) throw new IOException("AudioRecord retornou " + read);
                    break;
                }
                if (read == 0) continue;
                // Drops a trailing partial frame: a read of 8190 bytes becomes 8188 bytes, i.e.
                // 2047 frames.
                int complete = read - read % FRAME_BYTES;
                // Bytes left under the cap; with 100 frames left, only 400 bytes of the read are
                // used.
                long remaining = (maximumFrames - capturedFrames) * FRAME_BYTES;
                int allowed = (int) Math.min(complete, remaining);
                if (allowed <= 0) continue;
                // The start offset is fixed once, on the first read that yields frames.
                if (capturedFrames == 0L) {
                    long completedNs = SystemClock.elapsedRealtimeNanos();
                    // Estimates when the first frame was captured by subtracting this read's
                    // duration from its completion time: 8192 bytes is 2048 frames, about 42.7 ms
                    // earlier.
                    long endEstimate = completedNs
                            - allowed / FRAME_BYTES * 1_000_000_000L / SAMPLE_RATE;
                    // Prefer a boottime timestamp reported by AudioRecord when it
                    // falls within this session; otherwise keep the estimate
                    // derived from when the first read completed.
                    AudioTimestamp timestamp = new AudioTimestamp();
                    int timestampResult = input.getTimestamp(
                            timestamp, AudioTimestamp.TIMEBASE_BOOTTIME);
                    if (timestampResult == AudioRecord.SUCCESS && timestamp.framePosition > 0) {
                        // Projects back by framePosition frames to when frame zero was captured;
                        // e.g. 4800 frames at 48 kHz lie 100 ms before nanoTime.
                        long candidateNs = timestamp.nanoTime
                                - timestamp.framePosition * 1_000_000_000L / SAMPLE_RATE;
                        // Accepted only if it falls between 100 ms before start() and the
                        // completion of the first read.
                        if (candidateNs >= recordStartNs - 100_000_000L
                                && candidateNs <= completedNs) {
                            endEstimate = candidateNs;
                            timingSource = "audio_timestamp_boottime";
                        }
                    }
                    // Offset of the first audio frame from the session epoch in microseconds,
                    // clamped to zero if it falls before the epoch.
                    startOffsetUs = Math.max(0L, (endEstimate - epochNs) / 1000L);
                }
                for (int index = 0; index < allowed; index += 2) {
                    // Little-endian 16-bit sample: the low byte is masked, and the shift
                    // sign-extends the high byte. Math.abs on the int-promoted value gives 32768
                    // for -32768.
                    short sample = (short) ((buffer[index] & 0xff) | (buffer[index + 1] << 8));
                    peakPcm16 = Math.max(peakPcm16, Math.abs(sample));
                }
                int offset = 0;
                // The 5 s watchdog covers feeding this whole read; an encoder that keeps refusing
                // input buffers ends the recording.
                long watchdogUntil = SystemClock.elapsedRealtime() + 5_000L;
                while (offset < allowed) {
                    if (SystemClock.elapsedRealtime() > watchdogUntil) {
                        throw new IOException("O codificador AAC deixou de responder.");
                    }
                    int inputIndex = encoder.dequeueInputBuffer(10_000L);
                    // With no free input buffer, draining output frees encoder capacity before the
                    // retry.
                    if (inputIndex < 0) { drain(false); continue; }
                    ByteBuffer codecBuffer = encoder.getInputBuffer(inputIndex);
                    if (codecBuffer == null) throw new IOException("Buffer AAC indisponível.");
                    codecBuffer.clear();
                    int chunk = Math.min(codecBuffer.remaining(), allowed - offset);
                    // Trims to whole frames so the frame count and the timestamps stay exact.
                    chunk -= chunk % FRAME_BYTES;
                    if (chunk <= 0) throw new IOException("Buffer AAC sem capacidade.");
                    codecBuffer.put(buffer, offset, chunk);
                    encoder.queueInputBuffer(inputIndex, 0, chunk,
                            capturedFrames * 1_000_000L / SAMPLE_RATE, 0);
                    capturedFrames += chunk / FRAME_BYTES;
                    offset += chunk;
                    drain(false);
                }
            }
            // One 5 s deadline covers both queuing end-of-stream and draining the remaining
            // output.
            long flushDeadline = SystemClock.elapsedRealtime() + 5_000L;
            boolean flushed = false;
            while (!flushed && SystemClock.elapsedRealtime() < flushDeadline) {
                int end = encoder.dequeueInputBuffer(10_000L);
                if (end >= 0) {
                    // An empty input carrying the end-of-stream flag tells the encoder no more PCM
                    // follows; its time continues after the last frame.
                    encoder.queueInputBuffer(end, 0, 0,
                            capturedFrames * 1_000_000L / SAMPLE_RATE,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    flushed = true;
                } else drain(false);
            }
            if (!flushed) throw new IOException("O codificador AAC não encerrou a entrada.");
            boolean complete = false;
            while (!complete && SystemClock.elapsedRealtime() < flushDeadline) {
                complete = drain(true);
            }
            if (!complete) throw new IOException("O codificador AAC não encerrou a faixa.");
        } catch (Exception exception) {
            failure = exception;
            // After a stop request, the failure is only stored for finishAndDescribe to report;
            // the listener hears only about failures that were not requested.
            if (!stopRequested) failureListener.failed(exception);
        } finally { release(); }
    }

    /**
     * Moves all currently available encoder output into the muxer and returns true only once
     * end-of-stream output is seen. With endOfStream, each dequeue waits up to 10 ms; otherwise it
     * polls and returns at the first INFO_TRY_AGAIN_LATER.
     */
    private boolean drain(boolean endOfStream) throws IOException {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10_000L : 0L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            // The first format change adds the single track and starts the muxer; a later change
            // is an error because the started track cannot change format.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) throw new IOException("O formato AAC mudou durante a gravação.");
                muxerTrack = muxer.addTrack(encoder.getOutputFormat());
                muxer.start(); muxerStarted = true; continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (index < 0) continue;
            // The finally block returns every dequeued output buffer to the encoder, even when
            // writing throws.
            try {
                // Codec config data is not written as a sample; the muxer takes it from the output
                // format added above.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0) {
                    if (!muxerStarted) throw new IOException("A faixa AAC não foi configurada.");
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    if (output == null) throw new IOException("Saída AAC indisponível.");
                    if (firstEncodedPtsUs == Long.MIN_VALUE) {
                        firstEncodedPtsUs = info.presentationTimeUs;
                    }
                    // Rebased so the first written AAC frame has time zero; earlier values clamp
                    // to zero.
                    info.presentationTimeUs =
                            Math.max(0L, info.presentationTimeUs - firstEncodedPtsUs);
                    // Limits the buffer to this frame's bytes before handing it to the muxer.
                    output.position(info.offset); output.limit(info.offset + info.size);
                    muxer.writeSampleData(muxerTrack, output, info);
                    encodedBytes += info.size;
                    encodedSamples++;
                    // Output beyond 75,497,472 encoded bytes ends the recording with an error.
                    if (encodedBytes > 75_497_472L) {
                        throw new IOException("A faixa de áudio excedeu o limite de tamanho.");
                    }
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
            } finally { encoder.releaseOutputBuffer(index, false); }
        }
    }

    /**
     * Synchronized and guarded by the released flag, so the capture thread, a failed start and
     * requestStop tear down only once.
     */
    private synchronized void release() {
        if (released) return; released = true;
        try { input.stop(); } catch (RuntimeException ignored) { }
        input.release();
        try { encoder.stop(); } catch (RuntimeException ignored) { }
        encoder.release();
        try { if (muxerStarted) muxer.stop(); }
        catch (RuntimeException exception) { if (failure == null) failure = exception; }
        muxer.release();
    }
}
