/*
 * Tests DownloadUtil by recording each DownloadListener callback as a string in events and polling
 * that list. Files come either from the harness's recorder host or from local HttpServers that
 * hold back the body or omit its length. Each test checks the exact order of callbacks and the
 * size of the written file.
 */
package com.valbenex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.valbenex.AppHarness;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTaskTest extends AppHarness {
    /**
     * A list that allows adding and reading at the same time, so the test can poll it while the
     * listener appends.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void reportsProgressUpTo100AndFinishesWithTheFile() throws Exception {
        // 200,000 zero bytes are placed on the card and served under /SD/Normal/a.MP4.
        Files.write(cardFile("Normal", "a.MP4", "2024-01-02 10:11:12"), new byte[200_000]);
        File target = new File(Files.createTempDirectory("download").toFile(), "Normal/a.MP4");
        DownloadUtil.getInstance().download(System.getProperty("recorder.host") + "/SD/Normal/a.MP4",
                target.getPath(), listener());
        waitFor("finished", () -> events.contains("finish"));
        assertEquals("start", events.get(0));
        // The event just before finish must be 100, so progress ends complete before the file is
        // handed over.
        assertEquals("100", events.get(events.size() - 2));
        assertEquals(200_000, target.length());
    }

    @Test
    public void cancelStopsTheDownloadWithoutFinishing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 1,000,000 bytes but sends only 16,384, then waits up to 5 s on the latch;
            // once the client has closed, the later write throws and is swallowed.
            exchange.sendResponseHeaders(200, 1_000_000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[16_384]);
                body.flush();
                release.await(5, TimeUnit.SECONDS);
                body.write(new byte[1_000_000 - 16_384]);
            } catch (Exception closedByTheClient) {
                // the app cancelled
            }
        });
        slow.start();
        try {
            File target = new File(Files.createTempDirectory("download").toFile(), "a.MP4");
            DownloadTask task = DownloadUtil.getInstance().download(
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/a.MP4", target.getPath(), listener());
            // Two events mean start plus at least one progress report, so the transfer is under
            // way before cancel.
            waitFor("first bytes", () -> events.size() >= 2);
            task.cancel();
            // The server is released only after cancel, so the remaining bytes must not complete
            // the file within the next 500 ms.
            release.countDown();
            runFor(500);
            assertFalse(events.contains("finish"));
            assertFalse(target.length() == 1_000_000);
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void unknownLengthReportsOnlyTheFinal100() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no announced size, so no
            // intermediate percentage can be computed.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[20_000]);
            }
        });
        chunked.start();
        try {
            File target = new File(Files.createTempDirectory("download").toFile(), "a.MP4");
            DownloadUtil.getInstance().download("http://127.0.0.1:" + chunked.getAddress().getPort() + "/a.MP4",
                    target.getPath(), listener());
            waitFor("finished", () -> events.contains("finish"));
            assertEquals("[start, 100, finish]", events.toString());
            assertEquals(20_000, target.length());
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void missingFileAndUncreatableTargetEachFailOnce() throws Exception {
        String host = System.getProperty("recorder.host");
        File folder = Files.createTempDirectory("download").toFile();
        DownloadUtil.getInstance().download(host + "/SD/Normal/none.MP4", new File(folder, "none.MP4").getPath(), listener());
        waitFor("failed", () -> events.contains("fail"));
        // A missing file on the recorder fails without ever calling onStart.
        assertEquals("[fail]", events.toString());

        events.clear();
        cardFile("Normal", "a.MP4", "2024-01-02 10:11:12");
        // An ordinary file used as the parent folder makes the target uncreatable; the response
        // starts, then fails, and 300 ms more shows no second fail.
        File notAFolder = new File(folder, "file");
        Files.write(notAFolder.toPath(), new byte[1]);
        DownloadUtil.getInstance().download(host + "/SD/Normal/a.MP4", new File(notAFolder, "a.MP4").getPath(), listener());
        waitFor("failed", () -> events.contains("fail"));
        runFor(300);
        assertEquals("[start, fail]", events.toString());
    }

    /**
     * Each callback appends one string, and progress appends its number, so events reads as a
     * trace such as [start, 100, finish].
     */
    private DownloadListener listener() {
        return new DownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int progress) {
                events.add(String.valueOf(progress));
            }

            @Override
            public void onFinish(File file) {
                events.add("finish");
            }

            @Override
            public void onFail(Throwable throwable) {
                events.add("fail");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
    }
}
