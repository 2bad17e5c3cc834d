/*
 * Produces PNG screenshots and describes each saved image in JSON. renderVideoFrames decodes one
 * frame per request at a clamped offset from a recorded video and saves it through savePng, which
 * writes the file atomically and then hashes the finished file with sha256. copyImage separately
 * converts the RGBA plane of an Image into a Bitmap, removing row padding.
 */
package br.com.torrafen.capture;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScreenshotRenderer {
    private ScreenshotRenderer() { }

    /**
     * Returns an empty array without touching disk when there are no requests; otherwise images go
     * into a screenshots folder beside the video, numbered in request order.
     */
    static JSONArray renderVideoFrames(File video, List<JSONObject> requests) throws Exception {
        JSONArray shots = new JSONArray();
        if (requests.isEmpty()) return shots;
        File folder = new File(video.getParentFile(), "screenshots");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta de imagens.");
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(video.getAbsolutePath());
            // Duration in milliseconds; a missing value makes parseLong throw, which fails the
            // whole call.
            long duration = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            for (int index = 0; index < requests.size(); index++) {
                JSONObject request = requests.get(index);
                long requestedOffset = request.getLong("offsetMs");
                // Clamps into [0, duration - 1]: with a duration of 10,000, a request for 12,000
                // decodes at 9,999, a request for -50 decodes at 0, and a zero duration always
                // gives 0.
                long selectedOffset = Math.max(0L,
                        Math.min(requestedOffset, Math.max(0L, duration - 1L)));
                // Takes microseconds; OPTION_CLOSEST returns the decoded frame nearest the offset,
                // which may not be exactly at it.
                Bitmap frame = retriever.getFrameAtTime(selectedOffset * 1_000L,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    throw new IOException("Não foi possível extrair a imagem "
                            + (index + 1) + " do vídeo.");
                }
                try {
                    File output = new File(folder, String.format(
                            Locale.ROOT, "%04d.png", index + 1));
                    JSONObject file = savePng(frame, output);
                    // Swaps the bare file name for a path relative to the video folder and records
                    // both the requested offset and the offset actually decoded.
                    file.remove("file");
                    file.put("path", "screenshots/" + output.getName());
                    file.put("offsetMs", requestedOffset);
                    file.put("decodeOffsetMs", selectedOffset);
                    file.put("deviceTime", request.getString("deviceTime"));
                    file.put("source", "video_frame");
                    file.put("frameSelection", "closest_decoded_frame; offsetMs is the requested position, not an independently verified frame timestamp");
                    shots.put(file);
                } finally {
                    // Recycled even when saving throws.
                    frame.recycle();
                }
            }
            return shots;
        }
    }

    /** Copies the first RGBA plane into an ARGB_8888 bitmap, dropping any row padding. */
    static Bitmap copyImage(Image image, int width, int height) throws IOException {
        Image.Plane[] planes = image.getPlanes();
        if (planes.length == 0) throw new IOException("Nenhum plano de imagem recebido.");
        Image.Plane plane = planes[0];
        int pixelStride = plane.getPixelStride();
        // Accepts only 4-byte pixels, with rows at least width × 4 bytes long.
        if (pixelStride != 4 || plane.getRowStride() < width * pixelStride) {
            throw new IOException("Formato de imagem inesperado.");
        }
        ByteBuffer source = plane.getBuffer().duplicate();
        int basePosition = source.position();
        ByteBuffer pixels = source;
        // Padded rows: with a width of 1080, each row holds 4320 bytes of pixels; with a row
        // stride of 4352, each row is copied without its 32 padding bytes into a packed buffer.
        if (plane.getRowStride() != width * pixelStride) {
            pixels = ByteBuffer.allocateDirect(
                    Math.multiplyExact(Math.multiplyExact(width, height), pixelStride));
            for (int row = 0; row < height; row++) {
                ByteBuffer current = source.duplicate();
                int rowStart = basePosition + row * plane.getRowStride();
                // Each row must end within the buffer's limit, or the plane is rejected.
                if (rowStart < 0 || rowStart + width * pixelStride > source.limit()) {
                    throw new IOException("Plano de imagem incompleto.");
                }
                current.position(rowStart);
                current.limit(rowStart + width * pixelStride);
                pixels.put(current);
            }
            // flip makes the packed bytes readable from position zero for copyPixelsFromBuffer.
            pixels.flip();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            bitmap.copyPixelsFromBuffer(pixels);
            return bitmap;
        } catch (Exception exception) {
            // On failure the bitmap is recycled here, so the caller owns only a bitmap that is
            // returned.
            bitmap.recycle();
            throw new IOException("Não foi possível ler os pixels da captura.", exception);
        }
    }

    static JSONObject savePng(Bitmap bitmap, File output) throws Exception {
        // AtomicFile replaces the output only on finishWrite; failWrite discards the partial
        // write, leaving any earlier file in place.
        AtomicFile atomic = new AtomicFile(output);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("Falha ao salvar a imagem.");
            }
            atomic.finishWrite(stream);
        } catch (Exception exception) {
            if (stream != null) atomic.failWrite(stream);
            throw exception;
        }
        // The hash and the byte count are read back from the finished file on disk.
        return new JSONObject()
                .put("file", output.getName())
                .put("sha256", sha256(output))
                .put("bytes", output.length())
                .put("width", bitmap.getWidth())
                .put("height", bitmap.getHeight());
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Reads in 1 MiB blocks; the digest is then written as two lowercase hex digits per
            // byte, 64 characters in all.
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }
}
