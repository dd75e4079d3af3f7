/*
 * Drives the main window end to end for a Facebook link. fetchFacebook serves a page whose script
 * holds an HD and an SD URL, types the link into the first text field, clicks Fetch Video and
 * waits for the quality prompt. The tests then check that the first entry downloads byte for byte,
 * that a second copy gets a "(2)" name, that Pause stops the file growing and Resume completes it,
 * that Cancel re-enables Download, and that an empty link and a missing selection are reported.
 * Saved files land under the temporary home's Downloads/Snaply folder.
 */
package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericWindowTest {

    @TempDir
    File home;

    /**
     * 1,572,864 bytes is 1.5 MiB and 524,288 is 0.5 MiB, which the list shows as 1.5 MB and 0.5
     * MB.
     */
    private static final byte[] HD = FastDownloaderTest.randomBytes(1_572_864);
    private static final byte[] SD = FastDownloaderTest.randomBytes(524_288);

    /** Opens the window, types a Facebook link to a served page and fetches it. */
    private Gui fetchFacebook(LoopbackServer server) throws Exception {
        // The HD URL is written with JSON-style \/ escapes, so it only matches the served file if
        // the page reader unescapes it.
        String hd = server.put("/media/hd.mp4", HD).replace("/", "\\/");
        String sd = server.put("/media/sd.mp4", SD);
        String link = server.put("/facebook.com/reel/123", "<html><head><meta property=\"og:title\" content=\"Beach Day\"></head>"
                + "<script>{\"browser_native_hd_url\":\"" + hd + "\",\"browser_native_sd_url\":\"" + sd + "\"}</script></html>");
        Gui gui = Gui.open(home);
        Gui.onEdt(() -> {
            gui.all(JTextField.class).get(0).setText(link);
            return null;
        });
        gui.click("Fetch Video");
        gui.waitForLabel("Select a quality, then click 'Download'.");
        return gui;
    }

    private File saved(String name) {
        return new File(home, "Downloads/Snaply/" + name);
    }

    private boolean downloadEnabled(Gui gui) {
        return gui.all(JButton.class).stream().anyMatch(b -> b.getText().equals("Download") && b.isEnabled());
    }

    @Test
    void aFacebookLinkIsFetchedAndItsFirstQualityDownloaded() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            Gui gui = fetchFacebook(server);
            gui.waitForLabel("Beach Day");
            // HD comes first, and it is what Download saves when nothing else is chosen.
            assertEquals(List.of("▶  Video (HD) • 1.5 MB", "▶  Video (SD) • 0.5 MB"), gui.entries(0));

            gui.click("Download");
            gui.waitForLabel("Download complete.");
            assertArrayEquals(HD, Files.readAllBytes(saved("Beach Day.mp4").toPath()));
            assertEquals(100, (int) Gui.onEdt(() -> gui.all(JProgressBar.class).get(0).getValue()));
            // 1,572,864 / 4 = 393,216, so a range of 0-393215 shows the HD file was fetched in
            // four parts.
            assertTrue(server.ranges.contains("bytes=0-393215"), "downloaded in parts");

            Gui.waitFor(() -> downloadEnabled(gui), "Download to be enabled");
            gui.click("Download");
            // The same title is downloaded again, and the first file is not overwritten; the copy
            // is named with "(2)".
            Gui.waitFor(() -> saved("Beach Day (2).mp4").length() == HD.length && downloadEnabled(gui), "the second copy");
            assertArrayEquals(HD, Files.readAllBytes(saved("Beach Day (2).mp4").toPath()));
            gui.close();
        }
    }

    @Test
    void pauseHoldsTheDownloadResumeFinishesItAndCancelStopsIt() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            Gui gui = fetchFacebook(server);
            // At 100,000 bytes a second per response, the 1.5 MiB file takes seconds, which leaves
            // time to click Pause.
            server.bytesPerSecond = 100_000;
            File target = saved("Beach Day.mp4");
            gui.click("Download");
            Gui.waitFor(() -> gui.hasLabel(t -> t.startsWith("Downloading... ")), "progress");
            gui.click("Pause");
            // The first sleep lets writes already under way land before the snapshot; the file
            // must then stay unchanged for 1.5 seconds.
            Thread.sleep(700);
            byte[] held = Files.readAllBytes(target.toPath());
            Thread.sleep(1500);
            assertArrayEquals(held, Files.readAllBytes(target.toPath()), "bytes were added while paused");
            gui.click("Resume");
            gui.waitForLabel("Download complete.");
            assertArrayEquals(HD, Files.readAllBytes(target.toPath()));

            Gui.waitFor(() -> downloadEnabled(gui), "Download to be enabled");
            gui.click("Download");
            Gui.waitFor(() -> gui.hasLabel(t -> t.startsWith("Downloading... ")), "progress");
            gui.click("Cancel");
            Gui.waitFor(() -> downloadEnabled(gui), "Download to be enabled after Cancel");
            gui.waitForLabel("Cancelled.");
            gui.close();
        }
    }

    @Test
    void mistakesAreNamed() throws Exception {
        // With no link typed and nothing fetched, each button is expected to say what is missing.
        Gui gui = Gui.open(home);
        gui.click("Fetch Video");
        gui.waitForLabel("Paste a video link first.");
        gui.click("Download");
        gui.waitForLabel("Select a quality first.");
        gui.close();
    }
}
