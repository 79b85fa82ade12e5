/*
 * Puts a JDK HttpServer at the recorder's host and port and scripts its reply for each query
 * string, logging every query in requests. Three rules are pinned down this way. An empty body
 * keeps the app disconnected. A reply to the playback enter command that lacks the two success
 * lines keeps the album out of playback, and no dir listing is requested. In a batch delete, a
 * failing file ends the batch and edit mode with the files kept. Each scripted server is stopped
 * in finally so the port is free for the next test.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.valbenex.AppHarness;
import com.valbenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A reply counts as success only when it holds "0" and "OK"; an empty reply is a failure.
 */
public class ReplyRuleTest extends AppHarness {
    /**
     * Server handler threads add queries while the test thread reads and streams the list, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Test
    public void anEmptyReplyLeavesTheRecorderDisconnected() throws Exception {
        HttpServer fake = replaceRecorder(query -> "");
        try {
            MainActivity main = launchApp();
            // Any logged query means the first request after launch, treated here as the time
            // sync, has gone out.
            waitFor("time sync sent", () -> !requests.isEmpty());
            runFor(500);
            assertFalse(main.getSharedPreferences("device_state", 0).getBoolean("device_connected", true));
            assertEquals(View.VISIBLE, main.findViewById(R.id.rl_not_connected).getVisibility());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void aReplyWithoutOkKeepsTheAlbumOutOfPlaybackMode() throws Exception {
        // Only the enter command gets the "709" and "?" reply; every other query is answered with
        // "0" and "OK", so the connection itself succeeds.
        HttpServer fake = replaceRecorder(query -> query.contains("value=enter") ? "709\n?\n" : "0\nOK\n");
        try {
            MainActivity main = launchApp();
            waitFor("connected", () -> main.getSharedPreferences("device_state", 0).getBoolean("device_connected", false));
            ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
            waitFor("enter sent", () -> requests.stream().anyMatch(q -> q.contains("value=enter")));
            runFor(500);
            assertFalse(AlbumTest.playback(main));
            // With playback refused, the app must never ask for a directory listing.
            assertTrue(requests.stream().noneMatch(q -> q.contains("action=dir")));
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void aFailedDeleteEndsTheBatchAndKeepsTheFile() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        cardFile("Normal", "20240102_120000_001.MP4", "2024-01-02 12:00:00");
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = AlbumTest.openAlbum(main, 3);
        RecyclerView list = normal.getView().findViewById(R.id.file_list_view);
        waitFor("rows shown", () -> list.getChildCount() == 3);
        // Removing the 12:00:00 file from the card behind the app's back makes its delete fail; it
        // is first in the batch because rows run newest first.
        card.resolve("Normal/20240102_120000_001.MP4").toFile().delete();

        main.findViewById(R.id.tv_edit).performClick();
        normal.getView().findViewById(R.id.cb_select_all).performClick();
        normal.getView().findViewById(R.id.ib_bottom_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor("edit mode left", () -> !normal.isEditMode());
        // Both rows remain after the failure, and the older file was never attempted.
        assertEquals("[2024-01-02, 12:00:00, 10:11:12]", AlbumTest.rows(normal).toString());
        assertTrue(card.resolve("Normal/20240102_101112_001.MP4").toFile().exists());
    }

    /** Stops the stand-in and answers at its address with the given reply per query. */
    private HttpServer replaceRecorder(Function<String, String> reply) throws IOException {
        // The recorder is stopped first so its port is free for the scripted server.
        recorder.stop();
        URI host = URI.create(System.getProperty("recorder.host"));
        // A backlog of 0 lets the system choose its default.
        HttpServer fake = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        fake.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(query);
            byte[] body = reply.apply(query).getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of 0 means a chunked body of any length and -1 means no
            // body, so an empty reply is sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fake.start();
        return fake;
    }
}
