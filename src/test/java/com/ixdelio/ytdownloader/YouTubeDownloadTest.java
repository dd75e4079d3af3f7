/*
 * Opens the window on a watch page from YouTubeFetchTest.watchPage that offers one video-only 240p
 * MP4 and one English m4a stream, both served from a LoopbackServer, then checks what lands in
 * Downloads/Snaply. With media made by ffmpeg, the video entry is listed as merged, and the saved
 * file holds one video and one audio stream with no temp parts left; the audio entry is saved byte
 * for byte. With random bytes the merge cannot work, and the video and audio are kept as separate
 * files.
 */
package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YouTubeDownloadTest {

    @TempDir
    File home;

    @TempDir
    File tmp;

    /**
     * Runs an external command with stderr merged into its output, and fails the test with that
     * output unless it exits with 0.
     */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Serves a watch page with one video-only 240p mp4 and one m4a audio stream, and opens the window on it. */
    private Gui open(LoopbackServer server, String title, byte[] video, byte[] audio) throws Exception {
        server.put("/media/v.mp4", video);
        server.put("/media/a.m4a", audio);
        String page = YouTubeFetchTest.watchPage(title, "", String.join(",",
                YouTubeFetchTest.stream(server, "v.mp4", "video/mp4", "\"bitrate\":100000,\"height\":240,\"fps\":10"),
                YouTubeFetchTest.audio(server, "a.m4a", "audio/mp4", 128000, "en.4", "English")));
        // The link is given as a program argument, so the window fetches it at start-up without
        // anything being typed or clicked.
        Gui gui = Gui.open(home, server.put("/youtube.com/watch", page) + "?v=" + title);
        gui.waitForLabel("Select a quality, then click 'Download'.");
        return gui;
    }

    private Set<String> saved() {
        return new TreeSet<>(Arrays.asList(new File(home, "Downloads/Snaply").list()));
    }

    @Test
    void aMergedQualityIsJoinedByFfmpegAndAnAudioEntrySavedAsServed() throws Exception {
        // One second of 160x120 test pattern at 10 fps, with no audio track.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
                "-c:v", "mpeg4", "-an", new File(tmp, "v.mp4").getPath());
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-c:a", "aac", new File(tmp, "a.m4a").getPath());
        byte[] video = Files.readAllBytes(new File(tmp, "v.mp4").toPath());
        byte[] audio = Files.readAllBytes(new File(tmp, "a.m4a").toPath());
        String oldTmp = System.getProperty("java.io.tmpdir");
        // tmpdir is redirected so the SnaplyTemp folder used for merge parts can be checked
        // afterward; finally restores it for the rest of the JVM.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try (LoopbackServer server = new LoopbackServer()) {
            Gui gui = open(server, "Clip", video, audio);
            assertEquals(List.of("▶  240p (MP4) • with sound (merged) • ~6.5 MB • 10fps"), gui.entries(0));
            gui.click("Download");
            gui.waitForLabel("Download complete.");
            assertEquals(Set.of("Clip.mp4"), saved());
            String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                    new File(home, "Downloads/Snaply/Clip.mp4").getPath());
            // ffprobe prints one codec_type per line, so exactly "video" then "audio" shows both
            // streams were joined into one file.
            assertEquals(List.of("video", "audio"), Arrays.asList(streams.trim().split("\\s+")));
            assertEquals(0, new File(tmp, "SnaplyTemp").list().length, "temp parts left");

            // Index 0 of list 1 is the only entry of the audio list.
            gui.select(1, 0);
            gui.click("Download");
            Gui.waitFor(() -> saved().contains("Clip.m4a") && gui.hasLabel("Download complete."::equals), "the audio file");
            assertArrayEquals(audio, Files.readAllBytes(new File(home, "Downloads/Snaply/Clip.m4a").toPath()));
            gui.close();
        } finally {
            System.setProperty("java.io.tmpdir", oldTmp);
        }
    }

    @Test
    void withoutAWorkingMergeTheVideoAndAudioAreKeptApart() throws Exception {
        byte[] video = FastDownloaderTest.randomBytes(40_000);
        byte[] audio = FastDownloaderTest.randomBytes(20_000);
        try (LoopbackServer server = new LoopbackServer()) {
            Gui gui = open(server, "Noise", video, audio);
            gui.click("Download");
            gui.waitForLabel("Download complete.");
            // Random bytes cannot be merged, so the video is saved with a _videoonly suffix and
            // the audio beside it under the plain title.
            assertEquals(Set.of("Noise.m4a", "Noise_videoonly.mp4"), saved());
            assertArrayEquals(video, Files.readAllBytes(new File(home, "Downloads/Snaply/Noise_videoonly.mp4").toPath()));
            assertArrayEquals(audio, Files.readAllBytes(new File(home, "Downloads/Snaply/Noise.m4a").toPath()));
            gui.close();
        }
    }
}
