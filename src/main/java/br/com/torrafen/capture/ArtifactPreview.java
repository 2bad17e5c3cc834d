/*
 * Validates a stored capture (an original file plus its JSON receipt) and extracts its video or
 * screenshots for viewing. describe checks the receipt against the original and, for bundle
 * captures, reads and bounds the zip's manifest.json into a Summary of Items. prepare then
 * re-hashes the original and extracts one Item into a per-hash cache folder, checking its size and
 * SHA-256 while copying. image decodes an extracted screenshot at reduced resolution. For legacy
 * receipts there is no zip, and the original itself is the only viewable item.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArtifactPreview {
  /**
   * 1,073,741,824 bytes is 1 GiB; it caps both the original and the sum of all sizes declared in a
   * manifest, while MAX_IMAGE caps one screenshot at 32 MiB.
   */
  private static final long MAX_ORIGINAL = 1_073_741_824L;
  private static final long MAX_IMAGE = 32L * 1024 * 1024;

  static final class Summary {
    final File original;
    final File receipt;
    final CaptureArtifact artifact;
    final String modality;
    final Item video;
    final ArrayList<Item> images;
    final long durationMs;

    Summary(File original, File receipt, CaptureArtifact artifact, String modality, Item video,
        ArrayList<Item> images, long durationMs) {
      this.original = original;
      this.receipt = receipt;
      this.artifact = artifact;
      this.modality = modality;
      this.video = video;
      this.images = images;
      this.durationMs = durationMs;
    }
  }

  /**
   * One declared file, either from the manifest or built from a legacy receipt, carrying the size
   * and hash that prepare checks extracted bytes against.
   */
  static final class Item {
    final boolean video;
    final String path;
    final String sha256;
    final long bytes;
    final long offsetMs;

    /**
     * Only "original.mp4" is accepted for video, and only "screenshots/" plus four digits plus
     * ".png" for images, so "screenshots/0007.png" passes but "screenshots/7.png" fails; a missing
     * offsetMs counts as 0.
     */
    Item(JSONObject value, boolean video) throws Exception {
      this.video = video;
      path = value.getString("path");
      sha256 = value.getString("sha256");
      bytes = value.getLong("bytes");
      offsetMs = value.optLong("offsetMs", 0L);
      boolean validPath = video ? "original.mp4".equals(path) : path.matches("screenshots/[0-9]{4}\\.png");
      if (!validPath || !sha256.matches("[a-f0-9]{64}") || bytes < 1
          || bytes > (video ? MAX_ORIGINAL : MAX_IMAGE) || offsetMs < 0) {
        throw new IOException("Arquivo declarado na captura é inválido.");
      }
    }
  }

  /**
   * Throws IOException unless the original's name and length equal the receipt's; for bundles the
   * manifest must also parse, have the expected format, list at most 50 unique screenshots and
   * declare no more than MAX_ORIGINAL in total.
   */
  static Summary describe(File original, File receipt) throws Exception {
    if (!original.isFile() || !receipt.isFile() || receipt.length() > 1024 * 1024) {
      throw new IOException("Original ou comprovante não encontrado.");
    }
    JSONObject receiptJson = CaptureArtifact.readJson(receipt, 1024 * 1024);
    CaptureArtifact artifact = new CaptureArtifact(receiptJson);
    if (!original.getName().equals(artifact.fileName) || original.length() != artifact.bytes
        || artifact.bytes > MAX_ORIGINAL) {
      throw new IOException("Original diferente do comprovante.");
    }
    if (!artifact.bundle) {
      // Legacy receipts describe a single video file rather than a bundle.
      Item video = new Item(new JSONObject().put("path", "original.mp4")
          .put("sha256", artifact.sha256).put("bytes", artifact.bytes), true);

      return new Summary(original, receipt, artifact, receiptJson.optString("modality", "site"),
          video, new ArrayList<>(), receiptJson.optLong("durationMonotonicMs", 0L));
    }
    JSONObject manifest;
    try (ZipFile zip = new ZipFile(original)) {
      ZipEntry entry = uniqueEntry(zip, "manifest.json");
      // getSize is -1 when the zip records no size, so this also rejects unknown sizes; the loop
      // below still counts the inflated bytes, because the header value alone does not bound what
      // the stream yields.
      if (entry.getSize() < 1 || entry.getSize() > 1024 * 1024) {
        throw new IOException("Manifesto da captura inválido.");
      }
      try (InputStream stream = zip.getInputStream(entry)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          if (bytes.size() + read > 1024 * 1024) {
            throw new IOException("Manifesto acima do limite.");
          }
          bytes.write(buffer, 0, read);
        }
        manifest = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      }
    }
    if (!"torrafen-mobile-bundle/1".equals(manifest.optString("format"))) {
      throw new IOException("Formato de captura incompatível.");
    }
    // A JSON null video means a capture with screenshots only.
    Item video = manifest.isNull("video") ? null : new Item(manifest.getJSONObject("video"), true);
    JSONArray screenshots = manifest.getJSONArray("screenshots");
    if (screenshots.length() > 50) {
      throw new IOException("Quantidade de imagens inválida.");
    }
    ArrayList<Item> images = new ArrayList<>();
    Set<String> names = new HashSet<>();
    // The total starts with the video size, so video and screenshots together must fit
    // MAX_ORIGINAL; a 1,000,000,000-byte video leaves 73,741,824 bytes for images.
    long declared = video == null ? 0L : video.bytes;
    for (int index = 0; index < screenshots.length(); index++) {
      Item screenshot = new Item(screenshots.getJSONObject(index), false);
      if (!names.add(screenshot.path)) {
        throw new IOException("Imagem repetida no manifesto.");
      }
      declared += screenshot.bytes;
      if (declared > MAX_ORIGINAL) {
        throw new IOException("Captura acima do limite.");
      }
      images.add(screenshot);
    }
    String modality = manifest.getString("modality");
    if ("lite".equals(modality) && video != null) {
      throw new IOException("Sites Lite não deve conter vídeo.");
    }
    return new Summary(original, receipt, artifact, modality, video, images,
        manifest.optLong("durationMs", 0L));
  }

  /**
   * Hashes the whole original on every call, so a file changed after describe is refused before
   * anything is extracted or returned.
   */
  static File prepare(Context context, Summary summary, Item item) throws Exception {
    if (summary.original.length() != summary.artifact.bytes
        || !CaptureArtifact.sha256(summary.original).equals(summary.artifact.sha256)) {
      throw new IOException("O original mudou após a captura. Visualização bloqueada.");
    }
    if (!summary.artifact.bundle) {
      // This compares object identity, so the caller must pass the Item taken from this same
      // Summary.
      if (item != summary.video) {
        throw new IOException("Imagem ausente nesta captura.");
      }
      return summary.original;
    }
    File root = new File(context.getCacheDir(), "capture_previews");
    // Folders are keyed by the original's hash, so different captures never share extracted files.
    File directory = new File(root, summary.artifact.sha256);
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Não foi possível preparar a visualização.");
    }
    // The file name is the part after "screenshots/", for example "0007.png"; the canonical-parent
    // check then refuses any name that resolves outside the folder.
    String name = item.video ? "original.mp4" : item.path.substring("screenshots/".length());
    File target = new File(directory, name);
    if (!target.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
      throw new IOException("Caminho de visualização inválido.");
    }
    // Reuse a previously extracted copy when it still matches the manifest.
    if (target.isFile() && target.length() == item.bytes
        && CaptureArtifact.sha256(target).equals(item.sha256)) {
      return target;
    }
    // AtomicFile writes to a separate file and replaces target only in finishWrite, so a failed
    // extraction leaves no partial file at target.
    AtomicFile atomic = new AtomicFile(target);
    FileOutputStream output = null;
    try (ZipFile zip = new ZipFile(summary.original)) {
      ZipEntry entry = uniqueEntry(zip, item.path);
      // The loop also counts the inflated bytes and stops as soon as they pass item.bytes, instead
      // of trusting the header size.
      if (entry.getSize() != item.bytes) {
        throw new IOException("Tamanho do arquivo difere do manifesto.");
      }
      output = atomic.startWrite();
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      byte[] buffer = new byte[1024 * 1024];
      try (InputStream input = zip.getInputStream(entry)) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          if (total > item.bytes) {
            throw new IOException("Arquivo excedeu o tamanho declarado.");
          }
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
        }
      }
      // The length check catches a stream that ends short; the digest catches content of the right
      // length that differs from the manifest.
      if (total != item.bytes || !hex(digest.digest()).equals(item.sha256)) {
        throw new IOException("Integridade do arquivo não confere.");
      }
      atomic.finishWrite(output);
      // Clearing output marks the write as committed; any earlier exception leaves it set, so the
      // finally block calls failWrite to discard the partial file.
      output = null;
      return target;
    } finally {
      if (output != null) {
        atomic.failWrite(output);
      }
    }
  }

  /**
   * Decodes only the header first: each side must be 1 to 8192 and the area at most 40,000,000
   * pixels. The sample size then doubles until both sides fit 1600, so a 4000x3000 image tries 1,
   * then 2 (2000 wide), then 4, and decodes at about 1000x750.
   */
  static Bitmap image(File file) throws Exception {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192
        || bounds.outHeight > 8192 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
      throw new IOException("Dimensões da imagem inválidas.");
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    while ((bounds.outWidth / options.inSampleSize) > 1600
        || (bounds.outHeight / options.inSampleSize) > 1600) {
      options.inSampleSize *= 2;
    }
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (bitmap == null) {
      throw new IOException("Imagem não pôde ser aberta.");
    }
    return bitmap;
  }

  /**
   * Walks every entry instead of calling getEntry, so a second entry with the same name is caught;
   * more than 128 entries, a directory under that name, or no match all fail.
   */
  private static ZipEntry uniqueEntry(ZipFile zip, String path) throws IOException {
    Enumeration<? extends ZipEntry> entries = zip.entries();
    ZipEntry found = null;
    int count = 0;
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      if (++count > 128) {
        throw new IOException("Pacote contém arquivos demais.");
      }
      if (path.equals(entry.getName())) {
        if (found != null || entry.isDirectory()) {
          throw new IOException("Entrada duplicada ou inválida no pacote.");
        }
        found = entry;
      }
    }
    if (found == null) {
      throw new IOException("Arquivo não encontrado no pacote.");
    }
    return found;
  }

  /**
   * Gives two lowercase hex digits per byte, the same form as the [a-f0-9]{64} hashes in the
   * manifest.
   */
  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    for (byte item : bytes) {
      value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return value.toString();
  }

  private ArtifactPreview() {}
}
