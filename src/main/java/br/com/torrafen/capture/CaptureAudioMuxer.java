/*
 * Merges a video file and a separately recorded audio file into one MP4 that takes the video's
 * place. combine copies the first video and first audio track into a temporary file beside the
 * video, ordering samples by presentation time with the audio shifted by audioStartUs. It then
 * swaps the result into the video's name and keeps the video-only source under a backup name. The
 * finally block releases the extractors and muxer on every path.
 */
package br.com.torrafen.capture;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

final class CaptureAudioMuxer {
  static void combine(File video, File audio, long audioStartUs) throws Exception {
    File temporary = new File(video.getParentFile(), "original-av.pending.mp4");
    MediaExtractor videoExtractor = new MediaExtractor();
    MediaExtractor audioExtractor = new MediaExtractor();
    MediaMuxer muxer = null;
    boolean started = false;
    try {
      videoExtractor.setDataSource(video.getAbsolutePath());
      audioExtractor.setDataSource(audio.getAbsolutePath());
      int videoTrack = findTrack(videoExtractor, "video/");
      int audioTrack = findTrack(audioExtractor, "audio/");
      MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
      MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);
      // When the duration is missing, durationUs is Long.MAX_VALUE and no audio is trimmed.
      long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
          ? videoFormat.getLong(MediaFormat.KEY_DURATION) : Long.MAX_VALUE;
      muxer = new MediaMuxer(temporary.getAbsolutePath(),
          MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // MediaMuxer needs the rotation hint and both tracks before start; the rotation is copied
      // from the source's metadata.
      try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
        metadata.setDataSource(video.getAbsolutePath());
        String rotation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (rotation != null) {
          muxer.setOrientationHint(Integer.parseInt(rotation));
        }
      }
      int muxerVideo = muxer.addTrack(videoFormat);
      int muxerAudio = muxer.addTrack(audioFormat);
      muxer.start();
      started = true;
      videoExtractor.selectTrack(videoTrack);
      audioExtractor.selectTrack(audioTrack);
      // Subtracting each stream's first sample time starts both timelines at zero before the audio
      // offset is added.
      long videoFirstSampleUs = Math.max(0L, videoExtractor.getSampleTime());
      long audioFirstSampleUs = Math.max(0L, audioExtractor.getSampleTime());
      int buffer = videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
          ? videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
      // One direct buffer serves both tracks: at least 4 MiB, or the video's declared maximum
      // input size if that is larger, and refused above 32 MiB.
      buffer = Math.max(4 * 1024 * 1024, buffer);
      if (buffer > 32 * 1024 * 1024) {
        throw new IOException("Amostra de vídeo acima do limite do dispositivo.");
      }
      ByteBuffer bytes = ByteBuffer.allocateDirect(buffer);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      long videoSamples = 0;
      long audioSamples = 0;
      // Interleave samples by presentation time; audio past the video's end is dropped.
      while (true) {
        long videoTime = videoExtractor.getSampleTime();
        long audioTime = audioExtractor.getSampleTime();
        long videoPresentation = videoTime < 0 ? Long.MAX_VALUE
            : Math.max(0L, videoTime - videoFirstSampleUs);
        // Example: with audioStartUs 500,000, an audio sample 1,000,000 µs after the first sample
        // lands at 1,500,000; if the video lasts 1,200,000 µs, it counts as exhausted. Ties go to
        // video, and the loop ends once both tracks are exhausted.
        long audioPresentation = audioTime < 0 ? Long.MAX_VALUE
            : Math.max(0L, audioTime - audioFirstSampleUs) + audioStartUs;
        if (audioPresentation >= durationUs) {
          audioPresentation = Long.MAX_VALUE;
        }
        boolean videoFirst = videoPresentation <= audioPresentation;
        long timeline = videoFirst ? videoPresentation : audioPresentation;
        if (timeline == Long.MAX_VALUE) {
          break;
        }
        MediaExtractor source = videoFirst ? videoExtractor : audioExtractor;
        bytes.clear();
        int size = source.readSampleData(bytes, 0);
        if (size < 0) {
          break;
        }
        info.set(0, size, timeline, source.getSampleFlags());
        muxer.writeSampleData(videoFirst ? muxerVideo : muxerAudio, bytes, info);
        if (videoFirst) {
          videoSamples++;
        } else {
          audioSamples++;
        }
        source.advance();
      }
      // If either track wrote no samples, the output is abandoned and the original video is left
      // unchanged.
      if (audioSamples == 0 || videoSamples == 0) {
        throw new IOException("O vídeo foi encerrado antes de concluir a faixa de áudio.");
      }
      muxer.stop();
      started = false;
      muxer.release();
      muxer = null;
      // Moving the video aside first lets a failed second rename put it back.
      File backup = new File(video.getParentFile(), "video-only.source.mp4");
      if (!video.renameTo(backup)) {
        throw new IOException("Não foi possível preservar o vídeo durante a união das faixas.");
      }
      if (!temporary.renameTo(video)) {
        backup.renameTo(video);
        throw new IOException("Não foi possível concluir o vídeo com áudio.");
      }
    } finally {
      videoExtractor.release();
      audioExtractor.release();
      if (muxer != null) {
        if (started) {
          try {
            muxer.stop();
          } catch (Exception ignored) {
          }
        }
        muxer.release();
      }
    }
  }

  private static int findTrack(MediaExtractor extractor, String type) throws IOException {
    for (int index = 0; index < extractor.getTrackCount(); index++) {
      String mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith(type)) {
        return index;
      }
    }
    throw new IOException("Faixa " + type + " ausente.");
  }
}
