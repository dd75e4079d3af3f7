package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YouTubeFetchTest {

    @TempDir
    File home;

    /** A watch page whose player response lists these streams, each served at /media/NAME. */
    static String watchPage(String title, String formats, String adaptive) {
        return "<html><script>var ytInitialPlayerResponse = {\"videoDetails\":{\"title\":\"" + title
                + "\",\"lengthSeconds\":\"240\"},\"streamingData\":{\"formats\":[" + formats
                + "],\"adaptiveFormats\":[" + adaptive + "]}};var meta = {};</script></html>";
    }

    static String stream(LoopbackServer server, String name, String mime, String more) {
        return "{\"url\":\"" + server.url("/media/" + name) + "\",\"mimeType\":\"" + mime + "; codecs=\\\"x\\\"\"," + more + "}";
    }

    static String audio(LoopbackServer server, String name, String mime, int averageBitrate, String track, String trackName) {
        return stream(server, name, mime, "\"bitrate\":" + (averageBitrate + 5000) + ",\"averageBitrate\":" + averageBitrate
                + ",\"audioTrack\":{\"id\":\"" + track + "\",\"displayName\":\"" + trackName + "\"}");
    }

    @Test
    void startedWithAYouTubeLinkListsQualitiesTallestFirstAndAudioPerLanguage() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String page = watchPage("Test Clip",
                    stream(server, "p360.mp4", "video/mp4", "\"bitrate\":500000,\"height\":360,\"fps\":30"),
                    String.join(",",
                            stream(server, "v720.mp4", "video/mp4", "\"bitrate\":1500000,\"height\":720,\"fps\":30"),
                            stream(server, "v360.webm", "video/webm", "\"bitrate\":400000,\"height\":360,\"fps\":30"),
                            "{\"mimeType\":\"video/mp4\",\"height\":1080,\"signatureCipher\":\"s=1\"}",
                            audio(server, "en.m4a", "audio/mp4", 128000, "en.4", "English original"),
                            audio(server, "en.webm", "audio/webm", 160000, "en.4", "English original"),
                            audio(server, "fr.m4a", "audio/mp4", 96000, "fr.3", "French"),
                            // no averageBitrate: the kbps come from the bits per second
                            stream(server, "fr.webm", "audio/webm", "\"bitrate\":64000,\"audioTrack\":{\"id\":\"fr.3\",\"displayName\":\"French\"}")));
            Gui gui = Gui.open(home, server.put("/youtube.com/watch", page) + "?v=abc");
            gui.waitForLabel("Select a quality, then click 'Download'.");
            gui.waitForLabel("Test Clip");

            assertEquals(List.of(
                    "▶  720p (MP4) • with sound (merged) • ~46.6 MB • 30fps",
                    "▶  360p (MP4) • with sound • ~14.3 MB • 30fps"), gui.entries(0));
            assertEquals(List.of(
                    "♪  Audio 160 kbps (WEBM) • English original • ~4.6 MB",
                    "♪  Audio 128 kbps (M4A) • English original • ~3.7 MB"), gui.entries(1));

            Gui.onEdt(() -> {
                @SuppressWarnings("unchecked")
                JComboBox<String> languages = gui.all(JComboBox.class).get(0);
                assertEquals(true, languages.getParent().isVisible());
                languages.setSelectedIndex(1);
                return null;
            });
            Gui.waitFor(() -> gui.entries(1).get(0).contains("French"), "the French audio list");
            assertEquals(List.of(
                    "♪  Audio 96 kbps (M4A) • French • ~2.7 MB",
                    "♪  Audio 64 kbps (WEBM) • French • ~1.8 MB"), gui.entries(1));
            gui.close();
        }
    }

    @Test
    void aLinkThatNothingCanReadFails() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            Gui gui = Gui.open(home, server.put("/somewhere/clip", "<html>nothing</html>"));
            gui.waitForLabel("Failed. Please try again.");
            assertEquals(List.of(), gui.entries(0));
            gui.close();
        }
    }
}
