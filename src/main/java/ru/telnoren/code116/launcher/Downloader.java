/*
 * Fetches files over HTTP without following redirects. small reads a response of at most 16 KiB
 * into memory. download writes a large file into tempFile, resuming with a Range request, then
 * checks its length and its SHA-256 through Release.hash and renames it to finalFile. Progress
 * receives byte counts (completed, total). The cancelled flag is polled between chunks and once
 * more after the transfer, and surfaces as InterruptedIOException "Paused", which leaves the
 * partial file in place for a later resume.
 */
package ru.telnoren.code116.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Downloader {
    public interface Progress {
        void update(long completed, long total);
    }

    public static byte[] small(String url) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        // Disabling caches and sending no-cache asks for a fresh copy on every check.
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Manifest unavailable");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (out.size() > 16 * 1024) throw new IOException("Manifest too large");
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void download(String url, long size, String expectedSha,
            File tempFile, File finalFile, AtomicBoolean cancelled, Progress progress) throws Exception {
        // A final file that already has the right length and hash is reported complete with no
        // network call.
        if (finalFile.isFile() && finalFile.length() == size && Release.hash(finalFile).equals(expectedSha)) {
            progress.update(size, size);
            return;
        }
        // A temp file longer than expected cannot be a valid prefix, so it is deleted and the
        // download restarts at 0; a missing file has length 0.
        if (tempFile.length() > size && !tempFile.delete()) throw new IOException("Cannot reset download");
        long current = tempFile.length();
        if (current < size) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Only a non-empty partial file triggers a resume; for example, 1000 bytes on disk
            // asks for "bytes=1000-".
            if (current > 0) connection.setRequestProperty("Range", "bytes=" + current + "-");
            try {
                final int status = connection.getResponseCode();
                // A 200 means the server sent the whole file, so writing restarts at offset 0.
                if (status == HttpURLConnection.HTTP_OK) {
                    current = 0;
                } else if (status != HttpURLConnection.HTTP_PARTIAL || !("bytes " + current + "-" +
                        (size - 1) + "/" + size).equals(connection.getHeaderField("Content-Range"))) {
                    // A 206 must name exactly the remaining range; with current 1000 and size 5000
                    // the header must be "bytes 1000-4999/5000".
                    throw new IOException("Invalid resume response");
                }
                // -1 means the length is unknown, which is accepted; any other value must equal
                // the bytes still missing.
                if (connection.getContentLengthLong() != -1
                        && connection.getContentLengthLong() != size - current) {
                    throw new IOException("Unexpected length");
                }
                progress.update(current, size);
                try (InputStream in = connection.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(tempFile, "rw")) {
                    // Truncating to current drops any stale bytes past the write point, for
                    // example the whole old prefix when a 200 reset current to 0.
                    out.setLength(current);
                    out.seek(current);
                    final byte[] buffer = new byte[64 * 1024];
                    long lastUpdate = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so a pause keeps what is
                        // already on disk.
                        if (cancelled.get()) throw new InterruptedIOException("Paused");
                        if (current + read > size) throw new IOException("Download too large");
                        out.write(buffer, 0, read);
                        current += read;
                        final long now = System.currentTimeMillis();
                        // Throttles callbacks to about one every 200 ms.
                        if (now - lastUpdate > 200) {
                            progress.update(current, size);
                            lastUpdate = now;
                        }
                    }
                    // Flushes to storage before the length and hash checks read the file back.
                    out.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }
        }
        if (cancelled.get()) throw new InterruptedIOException("Paused");
        // Also catches a stream that ended before size bytes arrived.
        if (tempFile.length() != size) throw new IOException("Incomplete download");
        if (!Release.hash(tempFile).equals(expectedSha)) {
            // A full-length file with the wrong hash is deleted, so the next attempt starts from
            // zero instead of resuming bad data.
            tempFile.delete();
            throw new IOException("Integrity check failed");
        }
        // Any existing package is removed before the rename.
        if (finalFile.exists() && !finalFile.delete()) throw new IOException("Cannot replace package");
        if (!tempFile.renameTo(finalFile)) throw new IOException("Cannot finalize package");
        progress.update(size, size);
    }
}
