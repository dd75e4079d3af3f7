/*
 * Tests FastDownloader.download against a LoopbackServer. The cases cover a 1.5 MB file fetched in
 * four ranged parts, the same file in one stream when the server ignores Range, resuming from a
 * partial file with or without a .parts list, continuing a connection the server ends halfway, and
 * a 404 that returns false. Each case compares the saved bytes with the served ones, and the
 * server's recorded Range headers show which spans were requested.
 */
package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastDownloaderTest {

    @TempDir
    File dir;

    /**
     * Seeding Random with the length makes each payload the same on every run; the window tests
     * reuse it for their media.
     */
    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    void aLargeFileArrivesThroughPartsWhenRangeIsTakenAndInOneStreamWhenNot() throws Exception {
        byte[] data = randomBytes(1_500_000);
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.put("/big.mp4", data);
            File out = new File(dir, "big.mp4");
            AtomicLong total = new AtomicLong();
            // The listener keeps only the latest total it was given; it must equal the file
            // length.
            assertTrue(FastDownloader.download(url, out, (done, tot, speed) -> total.set(tot)));
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
            assertTrue(total.get() == data.length, "listener saw the total");
            // four parts of 375000 bytes, each asked for by its own range
            assertTrue(server.ranges.containsAll(Arrays.asList("bytes=0-374999", "bytes=1125000-1499999")), server.ranges.toString());
            // The .parts list is expected to exist only while a download is unfinished.
            assertFalse(new File(dir, "big.mp4.parts").exists());

            // With Range ignored, the server answers 200 with the whole body and Accept-Ranges
            // none, so the download has to succeed as a single stream.
            server.ignoreRange = true;
            File single = new File(dir, "single.mp4");
            assertTrue(FastDownloader.download(url, single, null));
            assertArrayEquals(data, Files.readAllBytes(single.toPath()));
        }
    }

    @Test
    void aPartialFileIsResumed() throws Exception {
        byte[] data = randomBytes(1_500_000);
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.put("/big.mp4", data);
            // parts 0 and 1 are on disk and listed in the .parts file; parts 2 and 3 are not
            File out = new File(dir, "big.mp4");
            // Cutting to 750,000 bytes and padding back to full length leaves the first two
            // 375,000-byte parts real and the rest zeros, at the finished file's size.
            byte[] partial = Arrays.copyOf(Arrays.copyOf(data, 750_000), data.length);
            Files.write(out.toPath(), partial);
            Files.writeString(new File(dir, "big.mp4.parts").toPath(), "0,1");
            assertTrue(FastDownloader.download(url, out, null));
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
            assertFalse(new File(dir, "big.mp4.parts").exists());
            assertFalse(server.ranges.contains("bytes=0-374999"), "part 0 was fetched again");

            byte[] small = randomBytes(300_000);
            String smallUrl = server.put("/small.mp4", small);
            File smallOut = new File(dir, "small.mp4");
            // 100,000 of 300,000 bytes are on disk with no .parts list, and the expected
            // open-ended range bytes=100000- shows the file is continued from its existing length.
            Files.write(smallOut.toPath(), Arrays.copyOf(small, 100_000));
            assertTrue(FastDownloader.download(smallUrl, smallOut, null));
            assertArrayEquals(small, Files.readAllBytes(smallOut.toPath()));
            assertTrue(server.ranges.contains("bytes=100000-"), server.ranges.toString());

            // A server that ignores Range makes the download start again from byte 0.
            server.ignoreRange = true;
            // 200,000 zero bytes would leave wrong content if any were kept, so the byte-for-byte
            // check proves they were replaced by the full answer.
            Files.write(smallOut.toPath(), new byte[200_000]);
            assertTrue(FastDownloader.download(smallUrl, smallOut, null));
            assertArrayEquals(small, Files.readAllBytes(smallOut.toPath()));
        }
    }

    @Test
    void aConnectionThatEndsEarlyIsTakenUpWhereItStopped() throws Exception {
        byte[] data = randomBytes(1_500_000);
        byte[] small = randomBytes(300_000);
        try (LoopbackServer server = new LoopbackServer()) {
            // The server ends the first GET for each path and end byte after half of its span.
            server.cutFirst = true;
            File out = new File(dir, "big.mp4");
            assertTrue(FastDownloader.download(server.put("/big.mp4", data), out, null));
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
            // part 0 (0-374999) got 187500 bytes, then asked for the rest of its range
            assertTrue(server.ranges.contains("bytes=187500-374999"), server.ranges.toString());

            File smallOut = new File(dir, "small.mp4");
            assertTrue(FastDownloader.download(server.put("/small.mp4", small), smallOut, null));
            assertArrayEquals(small, Files.readAllBytes(smallOut.toPath()));
            // The small file's open-ended request for bytes 0-299999 is cut to 0 + 299999/2 =
            // 149999, so 150,000 bytes arrive and the follow-up asks from 150000 to the end.
            assertTrue(server.ranges.contains("bytes=150000-"), server.ranges.toString());
        }
    }

    @Test
    void anHttpErrorReturnsFalse() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // Nothing was put at this path, so the server answers 404.
            assertFalse(FastDownloader.download(server.url("/gone.mp4"), new File(dir, "gone.mp4"), null));
        }
    }
}
