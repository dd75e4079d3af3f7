package com.ixdelio.ytdownloader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Native-messaging HOST for the Snaply browser extension.
 *
 * The browser starts this program and exchanges messages with it over stdin /
 * stdout using the native-messaging wire format:
 *
 *   [4-byte little-endian length][UTF-8 JSON body]
 *
 * It does one thing:
 *   1. reads the requested URL from the incoming message,
 *   2. launches Snaply.exe (next to this program) with that URL,
 *   3. replies {"ok": ...} so the extension can tell success from failure.
 */
public class SnaplyNativeHost {

    public static void main(String[] args) throws Exception {
        DataInputStream  in  = new DataInputStream(System.in);
        DataOutputStream out = new DataOutputStream(System.out);

        while (true) {
            int len;
            try {
                // readInt is big-endian, so the bytes are reversed: bytes 05 00 00 00 become 5.
                len = Integer.reverseBytes(in.readInt()); // LE length prefix
            } catch (EOFException e) {
                break; // browser closed the port — normal end of session
            }
            // A zero, negative or over-1 MB length ends the session instead of allocating the
            // buffer.
            if (len <= 0 || len > 1024 * 1024) break; // sanity guard
            byte[] body = new byte[len];
            // If the stream ends before the whole body arrives, this throws EOFException out of
            // main.
            in.readFully(body);
            String json = new String(body, StandardCharsets.UTF_8);

            String url = extractUrl(json);
            String reply;
            if (url != null && !url.isEmpty()) {
                try {
                    launchSnaply(url);
                    reply = "{\"ok\": true}";
                } catch (Throwable t) {
                    // String.valueOf turns a null message into the text "null".
                    reply = "{\"ok\": false, \"error\": " + jsonQuote(String.valueOf(t.getMessage())) + "}";
                }
            } else {
                reply = "{\"ok\": false, \"error\": \"no url\"}";
            }

            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            out.writeInt(Integer.reverseBytes(b.length)); // LE length prefix
            out.write(b);
            // Each reply is flushed at once, so the browser is not left waiting on buffered
            // output.
            out.flush();
        }
    }

    /** Pull the "url" value out of a small JSON object ({"url":"..."}) with a tiny scanner. */
    private static String extractUrl(String json) {
        // This finds the first "url" text anywhere in the message; it is not a full JSON parse.
        int k = json.indexOf("\"url\"");
        if (k < 0) return null;
        int colon = json.indexOf(':', k + 5);
        if (colon < 0) return null;
        // The value must be a string; the first quote after the colon opens it.
        int q1 = json.indexOf('"', colon);
        if (q1 < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = q1 + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 < json.length()) {
                            // Four hex digits become one char. An escape cut short at the end of
                            // the text is dropped.
                            sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        break;
                    // This covers \", \\ and \/ by appending the escaped character itself.
                    default: sb.append(e);
                }
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        // Unterminated string value
        return null;
    }

    private static String jsonQuote(String s) {
        if (s == null) return "\"\"";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                       .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /** Launch Snaply.exe located in the same folder as this host, with the URL. */
    private static void launchSnaply(String url) throws Exception {
        Path exe = null;
        try {
            // Snaply.exe is looked for in the directory of this host's jar
            // (or in the code-source directory itself when not running from a jar).
            Path jar = Paths.get(SnaplyNativeHost.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // A jar file resolves to its folder, and a class directory is used as it is.
            Path appDir = Files.isRegularFile(jar) ? jar.getParent() : jar;
            Path candidate = appDir.resolve("Snaply.exe");
            if (Files.exists(candidate)) exe = candidate;
        } catch (Throwable ignored) {}

        ProcessBuilder pb;
        if (exe != null) {
            pb = new ProcessBuilder(exe.toString(), url);
        } else {
            // Fall back to the bare name, resolved by the OS (e.g. via PATH).
            pb = new ProcessBuilder("Snaply.exe", url);
        }
        // Output is discarded so the child never blocks on a pipe that nobody reads.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        // The child is not waited for; "ok" only means the process started.
        pb.start();
    }
}
