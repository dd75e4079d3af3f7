/*
 * Starts SnaplyNativeHost as a separate JVM and talks to it with length-prefixed messages: a
 * 4-byte little-endian length, then UTF-8 JSON, with replies framed the same way. A shell script
 * named Snaply.exe placed on PATH records its first argument, which shows the host launches it
 * with the decoded URL and still answers a message without a url. Closing the host's stdin is
 * expected to make it exit with status 0.
 */
package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnaplyNativeHostTest {

    @TempDir
    File bin;

    /** Starts the host as the browser does, with only this folder on PATH. */
    private Process startHost() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), SnaplyNativeHost.class.getName());
        // PATH is replaced by the temp folder alone, so the only launcher the host can find is one
        // written there.
        pb.environment().put("PATH", bin.getAbsolutePath());
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        return pb.start();
    }

    private static String exchange(Process host, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        OutputStream out = host.getOutputStream();
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
        out.write(body);
        out.flush();
        DataInputStream in = new DataInputStream(host.getInputStream());
        // readInt reads big-endian, so reverseBytes turns the little-endian prefix into the reply
        // length.
        byte[] reply = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(reply);
        return new String(reply, StandardCharsets.UTF_8);
    }

    @Test
    void aLinkStartsTheLauncherAndAMessageWithoutOneIsRefused() throws Exception {
        File got = new File(bin, "launched.txt");
        File exe = new File(bin, "Snaply.exe");
        // The script writes its first argument unchanged into launched.txt, so the file shows
        // exactly what the host passed.
        Files.writeString(exe.toPath(), "#!/bin/sh\nprintf '%s' \"$1\" > '" + got.getAbsolutePath() + "'\n");
        assertTrue(exe.setExecutable(true));

        Process host = startHost();
        assertEquals("{\"ok\": true}", exchange(host, "{\"url\":\"https://www.youtube.com/watch?v=abc\\u0026t=5\"}"));
        assertEquals("{\"ok\": false, \"error\": \"no url\"}", exchange(host, "{\"foo\": 1}"));
        host.getOutputStream().close();
        assertEquals(0, host.waitFor());
        // The launcher may run after the host has exited, so the file is polled instead of read at
        // once.
        Gui.waitFor(() -> got.length() > 0, "the launcher to run");
        assertEquals("https://www.youtube.com/watch?v=abc&t=5", Files.readString(got.toPath()));
    }

    @Test
    void withNoLauncherTheReplyCarriesTheError() throws Exception {
        Process host = startHost();
        // Nothing named Snaply.exe is on PATH here, and the reply is expected to name it in its
        // error.
        String reply = exchange(host, "{\"url\":\"https://www.tiktok.com/@a/video/1\"}");
        assertTrue(reply.startsWith("{\"ok\": false, \"error\": \"") && reply.contains("Snaply.exe"), reply);
        host.getOutputStream().close();
        assertEquals(0, host.waitFor());
    }
}
