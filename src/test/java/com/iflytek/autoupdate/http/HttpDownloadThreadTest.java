/*
 * Tests HttpDownloadThread against a local socket server that replays canned raw HTTP answers, one
 * per connection, and records the head of each request. A Recorder listener collects the body, the
 * URL reported with the header, and which end callback fired. A latch lets the test wait for that
 * end. The cases check a resumed download's Range and If-Match headers, a relative redirect, the
 * error codes for wrong statuses and a short body, and cancelling from the header callback.
 */
package com.iflytek.autoupdate.http;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadThreadTest {
    private ServerSocket server;
    /** The head of each request the server got. */
    private final List<String> requests = new ArrayList<>();

    /** Serves the raw answers, one a connection, and returns the address of /file. */
    private String serve(String... answers) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned address.
        server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            for (String answer : answers) {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so heads are read and answers written
                    // byte for byte.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder head = new StringBuilder();
                    // Reads header lines up to the blank line that ends the head; these GET
                    // requests have no body to read.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        head.append(line).append('\n');
                    }
                    synchronized (requests) {
                        requests.add(head.toString());
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception e) {
                    // Once close() shuts the server socket, accept throws and the thread ends
                    // here.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/file";
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /** Records what the thread tells; cancels from the header callback when asked to. */
    private static class Recorder implements HttpTransListener {
        /**
         * Counted down by whichever of onComplete, onError or onCancel comes, so download blocks
         * until the first end callback.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpDownloadThread thread;
        boolean cancelOnHeader;
        String url;
        String end;

        @Override
        public int onHeaderReceived(long length, String mimeType, String url, String etag, String disposition, String location) {
            this.url = url;
            if (cancelOnHeader) {
                // Cancelling inside the header callback must end the download with onCancel rather
                // than onComplete.
                thread.cancel();
            }
            return 0;
        }

        @Override
        public int onDataReceived(byte[] buffer, int length) {
            body.write(buffer, 0, length);
            return 0;
        }

        @Override public String getErrorDescription() { return null; }
        @Override public void onComplete() { end = "complete"; done.countDown(); }
        @Override public void onError(int code, String description) { end = "error " + code; done.countDown(); }
        @Override public void onCancel() { end = "cancel"; done.countDown(); }
    }

    private Recorder download(String url, long offset, String etag, boolean cancelOnHeader) throws Exception {
        Recorder recorder = new Recorder();
        recorder.cancelOnHeader = cancelOnHeader;
        recorder.thread = new HttpDownloadThread(null, recorder);
        recorder.thread.startRangeDownload(url, offset, etag, 4);
        // Fails the test if no end callback arrives within 20 seconds.
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    private static String answer(String status, String body) {
        // Content-Length uses the string length, which equals the byte count for these ASCII
        // bodies.
        return "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    @Test
    public void resumeAsksForTheRestOfTheSameVersion() throws Exception {
        // Resuming from byte 6 with etag "v2": the server's 206 body "6789" must arrive as the
        // whole body, and the request must carry Range: bytes=6- and If-Match with the same quoted
        // etag.
        Recorder r = download(serve(answer("206 Partial Content", "6789")), 6, "\"v2\"", false);
        assertEquals("complete", r.end);
        assertEquals("6789", r.body.toString("UTF-8"));
        assertTrue(requests.get(0).contains("Range: bytes=6-"));
        assertTrue(requests.get(0).contains("If-Match: \"v2\""));
    }

    @Test
    public void relativeRedirectIsFollowed() throws Exception {
        // The relative Location moved/pkg resolves against /file to /moved/pkg, which the second
        // connection must request and the header callback must report as the URL.
        String url = serve("HTTP/1.1 302 Found\r\nLocation: moved/pkg\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
                answer("200 OK", "0123456789"));
        Recorder r = download(url, 0, null, false);
        assertEquals("complete", r.end);
        assertEquals("0123456789", r.body.toString("UTF-8"));
        assertTrue(requests.get(1).startsWith("GET /moved/pkg "));
        assertEquals(url.replace("/file", "/moved/pkg"), r.url);
    }

    @Test
    public void wrongStatusShortBodyAndCancelAreReported() throws Exception {
        assertEquals("error 21404", download(serve(answer("404 Not Found", "gone")), 0, null, false).end);
        // Each serve call opens a new server into the same field, so the previous one is closed
        // here; @After closes only the last.
        close();
        // A 200 answer to a request from offset 3 must end in error 21200, not in complete.
        assertEquals("error 21200", download(serve(answer("200 OK", "all")), 3, null, false).end);
        close();
        // the body ends cleanly, after 5 of the 10 bytes that the header names
        String shortBody = "HTTP/1.1 200 OK\r\nContent-Length: 10\r\nTransfer-Encoding: chunked\r\n"
                + "Connection: close\r\n\r\n5\r\n01234\r\n0\r\n\r\n";
        assertEquals("error 20103", download(serve(shortBody), 0, null, false).end);
        close();
        assertEquals("cancel", download(serve(answer("200 OK", "0123456789")), 0, null, true).end);
    }
}
