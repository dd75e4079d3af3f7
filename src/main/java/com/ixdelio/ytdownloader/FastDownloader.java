package com.ixdelio.ytdownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fast file downloader — parallel HTTP Range downloader.
 *
 *  1. Parallel chunks — when the server supports Range, the file is split and downloaded
 *     in 4, 8 or 16 concurrent parts, each writing into a pre-allocated RandomAccessFile
 *     at its own offset.
 *  2. Large buffer — 256 KB per read.
 *  3. Headers — Referer / Cookie / UA for known CDNs.
 *  4. Fallback — if Range requests are not supported or the parallel download fails, the
 *     downloader uses single-stream mode.
 *  5. YouTube googlevideo ratebypass — appends ratebypass=yes, only to
 *     googlevideo.com/videoplayback URLs.
 *  6. No artificial rate limiter.
 */
public class FastDownloader {

    /**
     * Called from the download thread in single-stream mode and from a separate monitor thread in
     * multi-part mode, so implementations must not assume a single calling thread.
     */
    public interface Listener {
        /** bytesDone overall, totalBytes (≤ 0 if unknown), speedBps */
        void onProgress(long bytesDone, long totalBytes, long speedBps);
    }

    // Cancel / pause flags shared across all download calls
    public static volatile boolean paused    = false;
    public static volatile boolean wasPaused = false;
    public static volatile boolean cancelled = false;

    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final int BUFFER = 256 * 1024; // 256 KB
    private static final int MAX_RETRIES = 5;
    private static final int STALL_TIMEOUT_MS = 20_000;

    // ════════════════════════════════════════════════════════════════════════════
    // Header helpers
    // ════════════════════════════════════════════════════════════════════════════

    /** Referer for known CDNs / sites, or null. */
    public static String refererFor(String u) {
        if (u == null) return null;
        // These are substring checks run in order, and the first hit wins, so a URL containing
        // several keys gets the earliest key's Referer.
        if (u.contains("fbcdn"))         return "https://www.facebook.com/";
        if (u.contains("tiktokcdn"))     return "https://www.tiktok.com/";
        if (u.contains("cdninstagram"))  return "https://www.instagram.com/";
        if (u.contains("googlevideo"))   return "https://www.youtube.com/";
        if (u.contains("facebook.com"))  return "https://www.facebook.com/";
        if (u.contains("tiktok.com"))    return "https://www.tiktok.com/";
        if (u.contains("instagram.com")) return "https://www.instagram.com/";
        return null;
    }

    /** Cookie header from the global CookieManager, or null. */
    public static String cookieHeaderFor(String u) {
        try {
            CookieHandler ch = CookieHandler.getDefault();
            // Only a CookieManager exposes a store to read from; any other handler, or none,
            // yields no Cookie header.
            if (!(ch instanceof CookieManager)) return null;
            CookieManager cm = (CookieManager) ch;
            // A malformed URL throws here, and the catch turns that into null, so the request goes
            // out without cookies instead of failing.
            URI uri = new URI(u);
            List<HttpCookie> jar = cm.getCookieStore().get(uri);
            if (jar == null || jar.isEmpty()) return null;
            StringBuilder sb = new StringBuilder();
            for (HttpCookie c : jar) {
                if (sb.length() > 0) sb.append("; ");
                // Only name=value pairs are sent; cookie attributes such as path and expiry do not
                // belong in a request Cookie header.
                sb.append(c.getName()).append("=").append(c.getValue());
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Append ratebypass=yes ONLY to googlevideo.com/videoplayback URLs that don't have it yet.
     */
    private static String withRateBypass(String u) {
        if (u == null) return null;
        if (!u.contains("googlevideo.com") || !u.contains("videoplayback")) return u;
        // An existing ratebypass parameter is left as it is, whatever its value.
        if (u.contains("ratebypass")) return u;
        // For example, ".../videoplayback?id=1" becomes ".../videoplayback?id=1&ratebypass=yes".
        return u + (u.contains("?") ? "&" : "?") + "ratebypass=yes";
    }

    private static HttpURLConnection open(String u, long start, long end) throws IOException {
        String target = withRateBypass(u);
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(STALL_TIMEOUT_MS);
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "*/*");
        // identity keeps the body uncompressed, so Range offsets and Content-Length match the
        // bytes written to disk.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Connection", "keep-alive");
        String ref = refererFor(u);
        if (ref != null) c.setRequestProperty("Referer", ref);
        String cookie = cookieHeaderFor(u);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // start 0 with end -1 sends no Range header, which is a plain full GET. (0,0) gives
        // bytes=0-0, (500,-1) gives bytes=500-, and (0,999) gives bytes=0-999.
        if (start > 0 || end >= 0) {
            String range = "bytes=" + start + "-";
            if (end >= 0) range += end;
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Probe — get Content-Length and whether the server supports Range requests
    // ════════════════════════════════════════════════════════════════════════════

    // Returns {contentLength, acceptsRange(1=yes)} — tries a 1-byte Range GET first, then HEAD
    private static long[] probe(String u) {
        // 1) Range GET bytes=0-0 — a 206 with Content-Range gives the total size
        try {
            HttpURLConnection h = open(u, 0, 0);
            int code = h.getResponseCode();
            if (code == 206) {
                // Server responded with 206 for bytes=0-0 → definitely supports Range
                String cr = h.getHeaderField("Content-Range"); // "bytes 0-0/12345678"
                h.disconnect();
                if (cr != null && cr.contains("/")) {
                    try {
                        // This takes the text after the last slash, e.g. 12345678 from "bytes
                        // 0-0/12345678". A "*" total fails to parse and falls through to HEAD.
                        long total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                        if (total > 0) return new long[]{ total, 1L };
                    } catch (Throwable ig) {}
                }
                // Got 206 but no usable Content-Range → fall through to HEAD probe
            } else {
                // Any other status, including a 200 that would stream the whole body, is dropped
                // here, and the HEAD probe decides.
                try { h.disconnect(); } catch (Throwable ig) {}
            }
        } catch (Throwable ig) {}

        // 2) Plain HEAD to get Content-Length
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(withRateBypass(u)).openConnection();
            h.setInstanceFollowRedirects(true);
            h.setConnectTimeout(15_000);
            h.setReadTimeout(15_000);
            h.setRequestMethod("HEAD");
            h.setRequestProperty("User-Agent", UA);
            String ref = refererFor(u);
            if (ref != null) h.setRequestProperty("Referer", ref);
            String cookie = cookieHeaderFor(u);
            if (cookie != null) h.setRequestProperty("Cookie", cookie);
            int code = h.getResponseCode();
            // An error status reports unknown size and no Range support, which sends download() to
            // single-stream mode.
            if (code < 200 || code >= 400) return new long[]{ -1, 0 };
            long len = h.getContentLengthLong();
            String ar = h.getHeaderField("Accept-Ranges");
            boolean rangeOk = ar != null && ar.contains("bytes");
            // If server didn't advertise Range but it returned a length, try a quick GET Range probe
            if (len > 0 && !rangeOk) {
                try {
                    HttpURLConnection g = open(u, 0, 0);
                    if (g.getResponseCode() == 206) rangeOk = true;
                    g.disconnect();
                } catch (Throwable ig) {}
            }
            // len is -1 when the server sends no Content-Length.
            return new long[]{ len, rangeOk ? 1L : 0L };
        } catch (Throwable t) {
            return new long[]{ -1, 0 };
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Entry point
    // ════════════════════════════════════════════════════════════════════════════

    public static boolean download(String url, File out, Listener listener) {
        // These flags are static, so the reset discards any earlier pause or cancel, and a later
        // pause or cancel affects every download running at that moment.
        paused = false; cancelled = false; wasPaused = false;
        try {
            long[] probe = probe(url);
            long total = probe[0];
            boolean canRange = probe[1] == 1;
            // Multi-part only for files ≥ 1 MB when the server supports Range.
            if (total >= 1024 * 1024 && canRange) {
                if (downloadMulti(url, out, total, listener)) return true;
                // A cancel keeps the partial file and the parts list, so a later run resumes.
                if (cancelled) return false;
                // Parallel failed — remove the partial file and the parts list so the
                // single-stream download starts from byte 0.
                try { out.delete(); }                                   catch (Throwable ig) {}
                // This name must match the one downloadMulti uses. Otherwise stale part indexes
                // would be reloaded on the next multi-part run.
                try { new File(out.getAbsolutePath() + ".parts").delete(); } catch (Throwable ig) {}
                return downloadSingle(url, out, total, listener);
            }
            // total may be -1 here; downloadSingle then learns the size from the response's
            // Content-Length.
            return downloadSingle(url, out, total, listener);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Elevate the current download thread to max priority. */
    private static void boostPriority() {
        // setPriority may throw; on failure the thread keeps its normal priority.
        try { Thread.currentThread().setPriority(Thread.MAX_PRIORITY); } catch (Throwable ig) {}
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Single-stream download (with resume)
    // ════════════════════════════════════════════════════════════════════════════

    private static boolean downloadSingle(String url, File out, long total, Listener listener) {
        boostPriority();
        // Whatever is already on disk counts as progress, so an existing file with this name is
        // treated as a partial download of this URL.
        AtomicLong done = new AtomicLong(out.exists() ? out.length() : 0);
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            // This is recomputed on each attempt, so a retry continues after the bytes the
            // previous attempt wrote.
            long start = out.exists() ? out.length() : 0;
            // total > 0 guard: if total is unknown (-1) and start is 0 we must NOT return early
            if (total > 0 && start >= total) return true;
            HttpURLConnection c = null; InputStream in = null; RandomAccessFile raf = null;
            try {
                c = open(url, start, -1);
                int code = c.getResponseCode();
                // Server ignored the Range on a resume → restart from 0; anything but 200/206 is an error
                if (code == 200 && start > 0) {
                    start = 0; done.set(0);
                    // RandomAccessFile never truncates, so deleting stops a longer stale tail from
                    // surviving past the new data.
                    if (out.exists()) out.delete();
                } else if (code != 200 && code != 206) {
                    throw new IOException("HTTP " + code);
                }
                if (total <= 0) {
                    long len = c.getContentLengthLong();
                    // With a 206 the length covers only the remaining bytes, so start is added:
                    // start 4000 plus Content-Length 6000 gives a total of 10000.
                    if (len > 0) total = (code == 206 ? start : 0) + len;
                }
                in = c.getInputStream();
                raf = new RandomAccessFile(out, "rw");
                raf.seek(start);
                byte[] buf = new byte[BUFFER];
                int n;
                long lastTick = System.currentTimeMillis(), lastReport = 0, winBytes = 0, winStart = lastTick;
                while ((n = in.read(buf)) != -1) {
                    // The connection stays open while paused. If the next read then fails, the
                    // catch below retries from out.length().
                    while (paused && !cancelled) { wasPaused = true; try { Thread.sleep(200); } catch (Throwable ig) {} }
                    if (cancelled) { wasPaused = false; return false; }
                    raf.write(buf, 0, n);
                    long d = done.addAndGet(n);
                    winBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastTick > 0) lastTick = now; // keep lastTick updated
                    // lastReport starts at 0, so the first chunk reports at once, then at most
                    // every 500 ms. Speed is window bytes per second: 1,000,000 bytes over 500 ms
                    // gives 2,000,000 B/s.
                    if (listener != null && (now - lastReport) >= 500) {
                        long el = now - winStart;
                        listener.onProgress(d, total, el > 0 ? winBytes * 1000 / el : 0);
                        lastReport = now;
                        winBytes = 0; winStart = now;
                    }
                }
                if (listener != null) listener.onProgress(done.get(), total, 0);
                // total <= 0 (unknown) means server sent no Content-Length, so a clean EOF
                // is trusted. When the expected total is known, an EOF short of it is retried.
                if (total <= 0 || done.get() >= total) return true;
                throw new IOException("Connection closed early");
            } catch (Throwable t) {
                // Intentionally retry on any error; reconnect will resume from out.length()
                if (attempt == MAX_RETRIES) return false;
                // The back-off grows linearly, 1 s to 5 s, before the sixth and last attempt.
                try { Thread.sleep(1000L * (attempt + 1)); } catch (Throwable ig) {}
            } finally {
                try { if (in  != null) in.close();   } catch (Throwable ig) {}
                try { if (raf != null) raf.close();  } catch (Throwable ig) {}
                try { if (c   != null) c.disconnect(); } catch (Throwable ig) {}
            }
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // Multi-part parallel download
    // ════════════════════════════════════════════════════════════════════════════

    private static boolean downloadMulti(String url, File out, long total, Listener listener) {
        boostPriority();
        // This file holds finished part indexes as comma-separated numbers, e.g. "0,3,7", so a
        // rerun skips those parts.
        File partsFile = new File(out.getAbsolutePath() + ".parts");

        // Load already-completed parts (for resume)
        final Set<Integer> doneParts = new HashSet<Integer>();
        try {
            if (partsFile.exists()) {
                String s = new String(Files.readAllBytes(partsFile.toPath()), "UTF-8");
                for (String t : s.split(",")) {
                    // Unparsable entries are skipped. The indexes only line up when total is the
                    // same, because part count and size both come from it.
                    try { if (!t.trim().isEmpty()) doneParts.add(Integer.parseInt(t.trim())); }
                    catch (Throwable ig) {}
                }
            }
        } catch (Throwable ig) {}

        // Pre-allocate target file to full size
        try {
            RandomAccessFile raf = new RandomAccessFile(out, "rw");
            // Sizing the file up front lets each part seek to its offset and write on its own. If
            // this fails, part writes still extend the file.
            raf.setLength(total);
            raf.close();
        } catch (Throwable ig) {}

        // Use 16 parts for large files, 8 for medium, 4 otherwise.
        int parts;
        if      (total >= 500L * 1024 * 1024) parts = 16; // ≥500 MB → 16 parts
        else if (total >=  50L * 1024 * 1024) parts =  8; // ≥50 MB  → 8 parts
        else                                  parts =  4;
        // Ceiling division makes the parts cover every byte, and the last part is shorter: total
        // 10 with 4 parts gives size 3 and ranges 0-2, 3-5, 6-8, 9-9.
        long partSize = (total + parts - 1) / parts;
        final AtomicLong done = new AtomicLong(0);

        // Pre-load bytes already written by resumed parts
        for (int p = 0; p < parts; p++) {
            if (doneParts.contains(p)) {
                // The full size of each finished part is credited, so progress starts where the
                // previous run stopped.
                long ps = p * partSize;
                long pe = Math.min(total - 1, ps + partSize - 1);
                done.addAndGet(pe - ps + 1);
            }
        }

        List<Thread> threads = new ArrayList<Thread>();
        final List<Boolean> partResults = new ArrayList<Boolean>();
        // Finished parts start as true; each remaining entry is set by its own thread.
        for (int i = 0; i < parts; i++) partResults.add(doneParts.contains(i));

        // This is a one-element array because the anonymous Runnable can only capture effectively
        // final locals.
        final boolean[] monitorStop = { false };
        Thread monitor = new Thread(new Runnable() { public void run() {
            long lastBytes = 0, lastTime = System.currentTimeMillis();
            while (!monitorStop[0]) {
                try { Thread.sleep(500); } catch (Throwable ig) {}
                if (listener == null) continue;
                long now = done.get();
                long t   = System.currentTimeMillis();
                // Speed is measured over roughly the last 500 ms and clamped at 0 below.
                long spd = t > lastTime ? (now - lastBytes) * 1000 / (t - lastTime) : 0;
                if (spd < 0) spd = 0;
                listener.onProgress(now, total, spd);
                lastBytes = now; lastTime = t;
            }
        }});
        monitor.start();

        for (int p = 0; p < parts; p++) {
            // Finished part threads add to doneParts under its lock, so it is read under it too.
            synchronized (doneParts) { if (doneParts.contains(p)) continue; }
            final int part = p;
            final long ps = part * partSize;
            final long pe = Math.min(total - 1, ps + partSize - 1);
            Thread t = new Thread(new Runnable() { public void run() {
                boostPriority();
                boolean ok = downloadPart(url, out, ps, pe, done);
                // ArrayList is not thread-safe, so every write and the final read synchronize on
                // it.
                synchronized (partResults) { partResults.set(part, ok); }
                if (ok) {
                    // The whole set is rewritten under the lock, so threads finishing at the same
                    // time never interleave their file writes.
                    synchronized (doneParts) {
                        doneParts.add(part);
                        try {
                            StringBuilder sb = new StringBuilder();
                            for (int dp : doneParts) {
                                if (sb.length() > 0) sb.append(",");
                                sb.append(dp);
                            }
                            Files.write(partsFile.toPath(), sb.toString().getBytes("UTF-8"));
                        } catch (Throwable ig) {}
                    }
                }
            }});
            threads.add(t); t.start();
        }
        // All part threads are joined before their results are read.
        for (Thread t : threads) try { t.join(); } catch (Throwable ig) {}
        monitorStop[0] = true;
        // This waits at most 1 s, since the monitor may be in the middle of its sleep.
        try { monitor.join(1000); } catch (Throwable ig) {}

        boolean allOk = true;
        synchronized (partResults) { for (boolean b : partResults) if (!b) allOk = false; }
        // After a failure the .parts file is kept for resume; download() deletes it before falling
        // back to single-stream mode.
        if (allOk) { try { partsFile.delete(); } catch (Throwable ig) {} }
        if (allOk && listener != null) listener.onProgress(total, total, 0);
        // Only true when all parts succeeded AND the file is actually the right size
        return allOk && out.exists() && out.length() >= total;
    }

    private static boolean downloadPart(String url, File out, long start, long end, AtomicLong done) {
        long pos = start;
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            // If pos is already past end, an earlier attempt completed the range.
            if (pos > end) return true;
            HttpURLConnection c = null; InputStream in = null; RandomAccessFile raf = null;
            try {
                // A retry requests only pos..end, so it resumes inside the part.
                c = open(url, pos, end);
                int code = c.getResponseCode();
                // Anything other than 206/200 is an error
                if (code == 206 || code == 200) { /* ok */ }
                else throw new IOException("HTTP " + code);
                // A 200 streams from byte 0, which belongs at offset 0, not at pos. Returning
                // false fails the run, and download() then restarts in single-stream mode.
                if (code == 200) return false; // server ignored Range — need single-stream
                in = c.getInputStream();
                raf = new RandomAccessFile(out, "rw");
                raf.seek(pos);
                byte[] buf = new byte[BUFFER];
                int n;
                while ((n = in.read(buf)) != -1) {
                    while (paused && !cancelled) { wasPaused = true; try { Thread.sleep(200); } catch (Throwable ig) {} }
                    if (cancelled) { wasPaused = false; return false; }
                    // Clip the write to the exact byte range so it never spills into the next part
                    long remaining = end - pos + 1;
                    // Taking the min with n keeps the value within int range.
                    int toWrite = (int) Math.min(n, remaining);
                    raf.write(buf, 0, toWrite);
                    pos += toWrite;
                    done.addAndGet(toWrite);
                    // Example: for range 100..199 with a 256 KB read, remaining is 100, so only
                    // 100 bytes are written and pos becomes 200, past end.
                    if (pos > end) break;
                }
                // A clean EOF before the end of the range is retried from pos
                if (pos > end) return true;
                throw new IOException("Connection closed early");
            } catch (Throwable t) {
                if (attempt == MAX_RETRIES) return false;
                try { Thread.sleep(1000L * (attempt + 1)); } catch (Throwable ig) {}
            } finally {
                try { if (in  != null) in.close();   } catch (Throwable ig) {}
                try { if (raf != null) raf.close();  } catch (Throwable ig) {}
                try { if (c   != null) c.disconnect(); } catch (Throwable ig) {}
            }
        }
        return false;
    }
}
