/*
 * Implements the NewPipe extractor's Downloader on HttpURLConnection. execute opens a connection
 * for the request's URL and method, copies every request header, adds a default User-Agent when
 * none was given, writes any request body, then reads the whole answer into memory. When
 * getInputStream throws, the body is read from the error stream instead, so HTTP error statuses
 * still come back as a Response carrying their code. The body is decoded as UTF-8, and the URL
 * reported is the connection's final one after redirects.
 */
package com.ixdelio.ytdownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/**
 * The HTTP client NewPipe uses for its page and API requests, on HttpURLConnection.
 */
public class SimpleDownloader extends Downloader {

    /**
     * Sent only when the request carries no User-Agent header of its own, in any letter case.
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    @Override
    public Response execute(Request request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(request.url()).openConnection();
        c.setRequestMethod(request.httpMethod());
        // Both limits are 20 seconds; a connect or a single read that stalls longer throws out of
        // execute.
        c.setConnectTimeout(20000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        boolean hasUa = false;
        if (request.headers() != null) {
            for (Map.Entry<String, List<String>> h : request.headers().entrySet()) {
                // Names compare case-insensitively, so a header given as "user-agent" also
                // suppresses the default.
                hasUa |= "User-Agent".equalsIgnoreCase(h.getKey());
                for (String v : h.getValue()) {
                    // addRequestProperty keeps every value of a repeated header, where
                    // setRequestProperty would keep only the last.
                    c.addRequestProperty(h.getKey(), v);
                }
            }
        }
        if (!hasUa) c.setRequestProperty("User-Agent", UA);
        byte[] data = request.dataToSend();
        if (data != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        }

        // Asking for the code sends the request; for an error status getInputStream then throws,
        // which is why the error stream is tried next.
        int code = c.getResponseCode();
        InputStream in;
        try {
            in = c.getInputStream();
        } catch (IOException e) {
            in = c.getErrorStream();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getErrorStream may give null when there is no body, and that case ends up as an empty
        // string.
        if (in != null) {
            try (InputStream is = in) {
                is.transferTo(body);
            }
        }
        // After redirects have been followed, getURL gives the last URL reached, not the one
        // requested.
        return new Response(code, c.getResponseMessage(), c.getHeaderFields(),
                body.toString(StandardCharsets.UTF_8), c.getURL().toString());
    }
}
