/*
 * Drives Downloader.download and Downloader.small against an in-process JDK HttpServer on a free
 * localhost port. The server serves a fixed 200,000-byte pseudo-random payload under /file, and a
 * 16 KiB or 16 KiB + 1 slice of it under /manifest. Each test prepares files in a temporary
 * folder, then checks four things: the Range headers the server saw, the bytes of the finished
 * file, whether the partial file survives, and the last progress report. The contentRange field
 * lets a test make the server misreport where a ranged answer starts.
 */
package ru.telnoren.code116.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloader.download and Downloader.small against a plain HTTP server of the test's own. */
public class DownloaderTest {
    static final byte[] DATA = new byte[200_000];
    static final String SHA;

    static {
        // Seed 116 makes the payload identical on every run, so SHA, the lowercase hex SHA-256
        // computed once here, is the hash a correct download must match.
        new Random(116).nextBytes(DATA);
        try {
            SHA = Release.hex(MessageDigest.getInstance("SHA-256").digest(DATA));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each request to /file appends its Range header here, as the string "null" when absent; tests
     * compare the whole list, so an extra request fails them.
     */
    final List<String> ranges = new ArrayList<>();
    /** The Content-Range that the server answers a range with; null for the right one. */
    String contentRange;
    HttpServer server;
    String base;
    File partial, finished;
    /**
     * Holds the last (done, total) pair given to the progress callback; each call overwrites the
     * previous one.
     */
    final long[] progress = new long[2];

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/file", exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Drops every non-digit, so "bytes=1000-" gives 1000; this fits the open-ended form
            // the resume test expects.
            final int start = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            if (range != null) {
                // With no override the header echoes the requested start, for example "bytes
                // 1000-199999/200000".
                exchange.getResponseHeaders().set("Content-Range", contentRange != null ? contentRange
                        : "bytes " + start + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            // The declared length runs from start to the end: 200,000 - 1000 = 199,000 bytes for
            // that resume.
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DATA, start, DATA.length - start);
            }
        });
        server.createContext("/manifest", exchange -> {
            // The query picks the case: "big" sends 16,385 bytes, one over what small accepts, and
            // any other query sends 16,384; "missing" still sends a body, but with status 404.
            final int size = exchange.getRequestURI().getQuery().equals("big") ? 16 * 1024 + 1 : 16 * 1024;
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().equals("missing") ? 404 : 200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DATA, 0, size);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // newFile creates city.part empty, so every test starts with an existing zero-length
        // partial file; finished is only a path.
        partial = folder.newFile("city.part");
        finished = new File(folder.getRoot(), "city.obb");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Downloads the whole payload from /file with a fresh, unset cancel flag, recording progress
     * into progress.
     */
    void download(String sha) throws Exception {
        Downloader.download(base + "/file", DATA.length, sha, partial, finished, new AtomicBoolean(),
                (done, total) -> { progress[0] = done; progress[1] = total; });
    }

    @Test
    public void downloadResumesFromPartialFile() throws Exception {
        // A 1000-byte head must lead to exactly one request starting at byte 1000, a complete
        // finished file, the partial file removed, and a final report of 200,000 of 200,000.
        Files.write(partial.toPath(), Arrays.copyOf(DATA, 1000));
        download(SHA);
        assertEquals(List.of("bytes=1000-"), ranges);
        assertArrayEquals(DATA, Files.readAllBytes(finished.toPath()));
        assertFalse(partial.exists());
        assertArrayEquals(new long[]{DATA.length, DATA.length}, progress);
    }

    @Test
    public void downloadRefusesWrongContentRangeAndKeepsPartialFile() throws Exception {
        Files.write(partial.toPath(), Arrays.copyOf(DATA, 1000));
        // The server claims the answer starts at 0 although 1000 was asked, so the download must
        // throw and leave the 1000 bytes in place with no finished file.
        contentRange = "bytes 0-" + (DATA.length - 1) + "/" + DATA.length;
        assertEquals("Invalid resume response", assertThrows(IOException.class, () -> download(SHA)).getMessage());
        assertEquals(1000, partial.length());
        assertFalse(finished.exists());
    }

    @Test
    public void downloadDeletesPartialFileOnHashMismatch() throws Exception {
        // A well-formed hash that the payload doesn't have: the whole payload is fetched, then the
        // mismatch removes both files.
        assertEquals("Integrity check failed", assertThrows(IOException.class, () -> download("0".repeat(64))).getMessage());
        assertFalse(partial.exists());
        assertFalse(finished.exists());
    }

    @Test
    public void downloadSkipsFinishedFileThatMatches() throws Exception {
        // A finished file that already matches SHA makes download return without any request, yet
        // it still reports full progress.
        Files.write(finished.toPath(), DATA);
        download(SHA);
        assertTrue(ranges.isEmpty());
        assertArrayEquals(new long[]{DATA.length, DATA.length}, progress);
    }

    @Test
    public void smallTakesOnlyDirect200OfAtMost16KiB() throws Exception {
        // The size limit is inclusive: exactly 16,384 bytes pass, 16,385 fail, and a 404 fails
        // whatever its size.
        assertEquals(16 * 1024, Downloader.small(base + "/manifest?fits").length);
        assertEquals("Manifest too large", assertThrows(IOException.class, () -> Downloader.small(base + "/manifest?big")).getMessage());
        assertEquals("Manifest unavailable", assertThrows(IOException.class, () -> Downloader.small(base + "/manifest?missing")).getMessage());
    }
}
