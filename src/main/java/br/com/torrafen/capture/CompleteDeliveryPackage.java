/*
 * Verifies a mobile capture against its device receipt, server receipt, PDF report and optional
 * chain attestation, then packs everything into one delivery ZIP. Control runs straight through
 * build: identifier format checks, file presence, hash and size matches, PDF header and sidecar
 * hashes, then three ZIP writes. The inner capture ZIP and the metadata ZIP are written to
 * temporary files beside the PDF, and their hashes go into the metadata before the outer ZIP
 * stores all three. The helpers addBytes, addFile and digest stream content into entries or hashes
 * and hold no shared state.
 */
package br.com.torrafen.capture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Builds the complete deliverable: PDF, capture ZIP and metadata ZIP. */
final class CompleteDeliveryPackage {

    private CompleteDeliveryPackage() {}

    /**
     * Checks that the capture, both receipts and the PDF belong to one order and session, then
     * writes TORRAFEN_<deliveryId>.zip next to the PDF and returns it. Any mismatch throws before
     * any temporary file is created.
     */
    static File build(File captureRaw, File deviceReceiptFile, File serverReceiptFile,
                      File pdf, String orderId, String sessionId) throws Exception {
        // orderId must be 1 to 128 characters of letters, digits, underscore, dot, colon or
        // hyphen; sessionId must be exactly 36 hex digits or hyphens, the length of a UUID such as
        // 550e8400-e29b-41d4-a716-446655440000, though hyphen positions are not checked.
        if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}")
            || sessionId == null || !sessionId.matches("[0-9a-fA-F-]{36}")) {
            throw new IOException("Identificação da entrega inválida.");
        }
        if (!captureRaw.isFile() || !deviceReceiptFile.isFile()
                || !serverReceiptFile.isFile() || !pdf.isFile()) {
            throw new IOException("A entrega completa exige captura, comprovantes e relatório.");
        }

        JSONObject deviceReceipt = CaptureArtifact.readJson(deviceReceiptFile, 1024 * 1024);
        CaptureArtifact expected = new CaptureArtifact(deviceReceipt);
        // The cheap name and length checks run first, so the file is only hashed when both already
        // match.
        if (!captureRaw.getName().equals(expected.fileName)
            || captureRaw.length() != expected.bytes
            || !CaptureArtifact.sha256(captureRaw).equals(expected.sha256)) {
            throw new IOException("A captura não corresponde ao comprovante do aparelho.");
        }

        JSONObject serverReceipt = CaptureArtifact.readJson(serverReceiptFile, 1024 * 1024);
        JSONObject original = serverReceipt.optJSONObject("original");
        // The sessionId comparison ignores case but the orderId and hash comparisons are exact. A
        // missing size reads as -1, which can never equal expected.bytes because that already
        // matched the file's non-negative length.
        if (!"mobile-capture-receipt/v1".equals(serverReceipt.optString("schema"))
            || !orderId.equals(serverReceipt.optString("orderId"))
            || !sessionId.equalsIgnoreCase(serverReceipt.optString("sessionId"))
            || original == null
            || !expected.sha256.equals(original.optString("sha256"))
            || expected.bytes != original.optLong("size", -1)) {
            throw new IOException("O recibo do servidor não corresponde à captura.");
        }

        try (FileInputStream input = new FileInputStream(pdf)) {
            byte[] header = new byte[5];
            // A single read returning fewer than five bytes, including -1 for an empty file, is
            // treated as not a PDF.
            if (input.read(header) != header.length
                || !"%PDF-".equals(new String(header, StandardCharsets.US_ASCII))) {
                throw new IOException("O relatório não é um PDF válido.");
            }
        }
        // Accept only the PDF whose hash matches the sidecar checked by the server.
        File pdfHash = new File(pdf.getPath() + ".sha256");
        // The 80-byte cap keeps the sidecar read small; trim drops a trailing newline, and the
        // rest must equal the computed hash string exactly.
        if (!pdfHash.isFile() || pdfHash.length() > 80
            || !CaptureArtifact.sha256(pdf).equals(new String(
                Files.readAllBytes(pdfHash.toPath()), StandardCharsets.US_ASCII).trim())) {
            throw new IOException("O relatório local não corresponde ao PDF conferido pelo servidor.");
        }

        // Lowercasing makes the delivery name independent of the session's case, so "AB12…" and
        // "ab12…" both yield MOB-ab12….
        String deliveryId = "MOB-" + sessionId.toLowerCase(Locale.ROOT);
        File chainAttestation = new File(pdf.getPath() + ".attestation.json");
        JSONObject chainFiles = null;
        // The attestation is optional; when present it must pass the same sidecar check as the
        // PDF, and a missing summary object makes getJSONObject throw.
        if (chainAttestation.isFile()) {
            File hash = new File(chainAttestation.getPath() + ".sha256");
            if (!hash.isFile() || hash.length() > 80
                || !CaptureArtifact.sha256(chainAttestation).equals(new String(
                    Files.readAllBytes(hash.toPath()), StandardCharsets.US_ASCII).trim())) {
                throw new IOException("Os metadados não correspondem à entrega conferida.");
            }
            JSONObject attestation = CaptureArtifact.readJson(chainAttestation, 2 * 1024 * 1024);
            if (!"torrafen-mobile-attestation/v1".equals(attestation.optString("schema"))
                || !sessionId.equalsIgnoreCase(attestation.getJSONObject("summary").optString("recordId"))) {
                throw new IOException("Os metadados pertencem a outra captura.");
            }
            chainFiles = attestation.getJSONObject("files");
        }

        File parent = pdf.getParentFile();
        // Temporary files are created in the PDF's directory so the final move stays on one file
        // system, where an atomic rename is possible.
        File metadataZip = File.createTempFile("metadata-", ".zip", parent);
        File transferZip = null;
        File transferTmp = File.createTempFile("complete-", ".zip", parent);
        File output = new File(parent, "TORRAFEN_" + deliveryId + ".zip");
        try {
            // The same identity record goes into both the wrapped capture ZIP and the metadata
            // ZIP.
            JSONObject id = new JSONObject()
                .put("id", deliveryId)
                .put("orderId", orderId)
                .put("sessionId", sessionId)
                .put("captureOrigin", "android-device");
            if (expected.bundle) {
                // A bundle capture is already a ZIP and is used as-is.
                transferZip = captureRaw;
            } else {
                transferZip = File.createTempFile("capture-", ".zip", parent);
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(transferZip))) {
                    addBytes(zip, "id.json", id.toString(2).getBytes(StandardCharsets.UTF_8));
                    addFile(zip, "video/" + captureRaw.getName(), captureRaw);
                }
            }

            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(metadataZip))) {
                addBytes(zip, "id.json", id.toString(2).getBytes(StandardCharsets.UTF_8));
                addFile(zip, "device-receipt.json", deviceReceiptFile);
                // With an attestation, the chain files may carry their own server-receipt.json, so
                // the upload receipt is renamed to avoid a duplicate entry, which ZipOutputStream
                // rejects.
                addFile(zip, chainFiles == null ? "server-receipt.json"
                    : "upload-server-receipt.json", serverReceiptFile);
                if (chainFiles != null) {
                    Iterator<String> names = chainFiles.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        // Names are limited to one level under chain-v45/ or the two fixed files,
                        // so "chain-v45/a/b" is rejected; the throw aborts the build and the
                        // finally block removes the temporaries.
                        if (!name.matches("(?:chain-v45/[a-z0-9.-]+|events\\.ndjson|server-receipt\\.json)")) {
                            throw new IOException("Nome de metadado inválido.");
                        }
                        // Each value in files is the entry's full text; getString throws if a
                        // value is not a string.
                        addBytes(zip, name, chainFiles.getString(name).getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (expected.bundle) {
                    addBytes(zip, "manifest.json", CaptureArtifact.manifestBytes(captureRaw));
                }
                // Lines follow the "hash, two spaces, name" layout, using the entry names the
                // outer ZIP gives the capture and PDF, so the checksums verify extracted entries
                // rather than the on-disk names.
                StringBuilder captureHashes = new StringBuilder();
                captureHashes.append(CaptureArtifact.sha256(transferZip)).append("  ")
                    .append("capture_" + deliveryId + ".zip").append('\n');
                captureHashes.append(CaptureArtifact.sha256(pdf)).append("  ")
                    .append("registro_" + deliveryId + ".pdf").append('\n');
                addBytes(zip, "checksums.sha256", captureHashes.toString()
                    .getBytes(StandardCharsets.UTF_8));
                // The SHA-512 list repeats the same two files and names, computed by digest.
                StringBuilder sha512 = new StringBuilder()
                    .append(digest(transferZip, "SHA-512")).append("  ")
                    .append("capture_" + deliveryId + ".zip").append('\n')
                    .append(digest(pdf, "SHA-512")).append("  ")
                    .append("registro_" + deliveryId + ".pdf").append('\n');
                addBytes(zip, "checksums.sha-512",
                    sha512.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Final layout: PDF first, then the ZIPs, all stored without compression.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(transferTmp))) {
                // Level zero avoids spending time recompressing a PDF and two ZIPs.
                zip.setLevel(Deflater.NO_COMPRESSION);
                addFile(zip, "registro_" + deliveryId + ".pdf", pdf);
                addFile(zip, "capture_" + deliveryId + ".zip", transferZip);
                addFile(zip, "metadata_" + deliveryId + ".zip", metadataZip);
            }
            try {
                // Atomic replace is tried first so readers never see a half-written output; if the
                // file system refuses, a plain replacing move is used.
                Files.move(transferTmp.toPath(), output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(transferTmp.toPath(), output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            // The finally block still runs after the return; transferTmp has already been moved,
            // so its delete finds nothing.
            return output;
        } finally {
            // Remove temporary files; a bundle capture is the caller's own file and is kept.
            metadataZip.delete();
            // Reference comparison: in the bundle case transferZip is the very same File object as
            // captureRaw.
            if (transferZip != null && transferZip != captureRaw) transferZip.delete();
            transferTmp.delete();
        }
    }

    private static void addBytes(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A fixed timestamp keeps entry headers identical across rebuilds of the same inputs.
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Copies the file into a new entry in 1 MiB chunks, so large captures are never held in memory
     * whole.
     */
    private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) zip.write(buffer, 0, count);
        }
        zip.closeEntry();
    }

    /**
     * Streams the file through the named algorithm and returns lowercase hex, two characters per
     * byte, so SHA-512 gives 128 characters.
     */
    private static String digest(File file, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) md.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder(md.getDigestLength() * 2);
        // Masking turns the signed byte into 0 to 255, so -1 prints as "ff" rather than a
        // sign-extended value.
        for (byte value : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }
}
