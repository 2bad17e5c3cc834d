/*
 * Parses a capture receipt and provides helpers for size-limited JSON and zip-manifest reads and
 * for lowercase hex SHA-256 digests. The constructor picks its field names by format. The bundle
 * format reads originalFile, originalBytes and originalSHA256 and requires a .zip name, while the
 * older format reads the video fields and requires .mp4.
 */
package br.com.torrafen.capture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class CaptureArtifact {
  final String format;
  final boolean bundle;
  final String fileName;
  final long bytes;
  final String sha256;

  /**
   * fileName must be a bare name with no slash or backslash, so it can be compared with the
   * original's File.getName; getString and getLong throw when a field is absent.
   */
  CaptureArtifact(JSONObject receipt) throws Exception {
    format = receipt.optString("format");
    bundle = "torrafen-mobile/0.2".equals(format);
    if (!bundle && !"torrafen-mobile/0.1".equals(format)) {
      throw new IOException("Formato de comprovante incompatível.");
    }
    fileName = receipt.getString(bundle ? "originalFile" : "videoFile");
    bytes = receipt.getLong(bundle ? "originalBytes" : "videoBytes");
    sha256 = receipt.getString(bundle ? "originalSHA256" : "videoSHA256");
    if (fileName.contains("/") || fileName.contains("\\") || bytes < 1
        || !sha256.matches("[a-f0-9]{64}")
        || (bundle ? !fileName.endsWith(".zip") : !fileName.endsWith(".mp4"))) {
      throw new IOException("Comprovante local inválido.");
    }
  }

  /**
   * Finds the manifest by name with getEntry; a size of -1 (unknown) passes the header check and
   * is then held by readLimited's 1 MiB cap.
   */
  static byte[] manifestBytes(File bundle) throws Exception {
    try (ZipFile zip = new ZipFile(bundle)) {
      ZipEntry manifest = zip.getEntry("manifest.json");
      if (manifest == null || manifest.isDirectory() || manifest.getSize() > 1024 * 1024) {
        throw new IOException("Manifesto da captura ausente ou inválido.");
      }
      try (InputStream input = zip.getInputStream(manifest)) {
        return readLimited(input, 1024 * 1024);
      }
    }
  }


  static JSONObject readJson(File file, int limit) throws Exception {
    try (InputStream input = new FileInputStream(file)) {
      return new JSONObject(new String(readLimited(input, limit), StandardCharsets.UTF_8));
    }
  }

  static JSONObject manifest(File bundle) throws Exception {
    JSONObject manifest = new JSONObject(new String(manifestBytes(bundle), StandardCharsets.UTF_8));
    if (!"torrafen-mobile-bundle/1".equals(manifest.optString("format"))) {
      throw new IOException("Formato do pacote de captura inválido.");
    }
    return manifest;
  }

  static String sha256(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /**
   * Reads in 1 MiB chunks, so a large original is hashed without being loaded into memory whole.
   */
  static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    for (byte item : bytes) {
      value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return value.toString();
  }

  /**
   * Fails as soon as the total would pass limit: with a limit of 1,048,576 and 1,045,000 bytes
   * already held, an 8,192-byte read is refused.
   */
  private static byte[] readLimited(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (output.size() + read > limit) {
        throw new IOException("Manifesto acima do limite permitido.");
      }
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }
}
