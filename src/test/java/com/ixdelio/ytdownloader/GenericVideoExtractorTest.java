/*
 * Tests GenericVideoExtractor: platform detection from a link, id extraction for each link form,
 * the fallbacks of extractFromHtml, and then extract and headContentLength against pages on a
 * LoopbackServer. Detection ignores case, and a youtu.be link is expected to stay YouTube even
 * with facebook.com in its query. The loopback URLs carry a platform's host in their path, and the
 * assertions expect that to decide the platform. Option order is part of every list comparison.
 */
package com.ixdelio.ytdownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GenericVideoExtractorTest {

    /**
     * Keeps the option order, so the assertions check the ranking as well as the URLs.
     */
    private static List<String> urls(GenericVideoExtractor.GenericVideo v) {
        List<String> out = new ArrayList<>();
        for (GenericVideoExtractor.GenericOption o : v.options) out.add(o.url);
        return out;
    }

    @Test
    void detectsThePlatformFromTheLink() {
        assertEquals("YouTube", GenericVideoExtractor.detectPlatform("https://youtu.be/abc?src=facebook.com"));
        assertEquals("Facebook", GenericVideoExtractor.detectPlatform("https://FB.watch/xyz"));
        assertEquals("TikTok", GenericVideoExtractor.detectPlatform("https://vm.tiktok.com/ZM1/"));
        assertEquals("Instagram", GenericVideoExtractor.detectPlatform("https://instagr.am/p/AB1/"));
        assertEquals("Unknown", GenericVideoExtractor.detectPlatform("https://example.org/v.mp4"));
        assertEquals("Unknown", GenericVideoExtractor.detectPlatform(null));
    }

    @Test
    void extractsTheIdOfEachLinkForm() {
        // Each row is link, platform, expected id. An empty id is expected for a TikTok profile
        // link, for a Facebook reel link given as Unknown, and for a null link.
        String[][] cases = {
                {"https://www.facebook.com/page/videos/1234/", "Facebook", "1234"},
                {"https://www.facebook.com/share/r/Ab_9-z/", "Facebook", "Ab_9-z"},
                {"https://www.facebook.com/watch/?v=5678", "Facebook", "5678"},
                {"https://fb.watch/qR7x/", "Facebook", "qR7x"},
                {"https://www.tiktok.com/@someone/video/7301?lang=en", "TikTok", "7301"},
                {"https://vm.tiktok.com/ZMabc12/", "TikTok", "ZMabc12"},
                {"https://www.tiktok.com/@someone", "TikTok", ""},
                {"https://www.instagram.com/reels/Cx-1_a/?igsh=1", "Instagram", "Cx-1_a"},
                {"https://www.instagram.com/share/reel/Bq9/", "Instagram", "Bq9"},
                {"https://www.facebook.com/reel/42", "Unknown", ""},
                {null, "Facebook", ""},
        };
        for (String[] c : cases) assertEquals(c[2], GenericVideoExtractor.extractId(c[0], c[1]), c[0]);
    }

    @Test
    void extractFromHtmlFallsBackToCdnLinksThenAnyMp4ThenTheVideoTag() throws IOException {
        GenericVideoExtractor.GenericVideo cdn = GenericVideoExtractor.extractFromHtml(
                "<p>see https://video.xx.fbcdn.net/v/t42/stream?a=1\\u0026b=2}], now</p>", "Facebook");
        assertEquals(List.of("https://video.xx.fbcdn.net/v/t42/stream?a=1&b=2"), urls(cdn));

        GenericVideoExtractor.GenericVideo mp4 = GenericVideoExtractor.extractFromHtml(
                "<meta property=\"og:title\" content=\"Clip &amp; more\">"
                        + "{\"x\":\"https://media.example.org/clip.mp4?sig=1\\u0026amp;t=2\"}", "TikTok");
        assertEquals(List.of("https://media.example.org/clip.mp4?sig=1&t=2"), urls(mp4));
        assertEquals("Clip & more", mp4.title);

        // With only a video tag, its src is the single option and its label is Video.
        GenericVideoExtractor.GenericVideo tag = GenericVideoExtractor.extractFromHtml(
                "<video controls src=\"http://media.example.org/a.mp4\"></video>", "Instagram");
        assertEquals(List.of("http://media.example.org/a.mp4"), urls(tag));
        assertEquals("Video", tag.options.get(0).label);

        // A page with none of the three forms raises IOException with exactly this message.
        IOException none = assertThrows(IOException.class,
                () -> GenericVideoExtractor.extractFromHtml("<html>no media</html>", "Facebook"));
        assertEquals("No video found", none.getMessage());
    }

    @Test
    void extractRejectsOtherPlatformsBeforeAnyRequest() {
        // Nothing listens on port 1, so a request would fail with another message.
        IOException e = assertThrows(IOException.class,
                () -> GenericVideoExtractor.extract("http://127.0.0.1:1/youtube.com/watch?v=1"));
        assertEquals("Platform not supported", e.getMessage());
    }

    @Test
    void extractsTikTokAndInstagramPagesServedOnLoopback() throws IOException {
        try (LoopbackServer server = new LoopbackServer()) {
            String pad = ",\"pad\":\"" + "-".repeat(3600) + "\"";
            String page = "<meta property=\"og:title\" content=\"Dance\"><script>{\"bitrateInfo\":["
                    + "{\"Bitrate\":800000,\"CodecType\":\"h264\",\"PlayAddr\":{\"UrlList\":[\"https://v16.tiktokcdn.com/a.mp4\"]}" + pad + "},"
                    + "{\"Bitrate\":2000000,\"CodecType\":\"h265_hvc1\",\"PlayAddr\":{\"UrlList\":[\"https://v16.tiktokcdn.com/b.mp4\"]}" + pad + "},"
                    + "{\"Bitrate\":1500000,\"CodecType\":\"h264\",\"PlayAddr\":{\"UrlList\":[\"https://v16.tiktokcdn.com/c.mp4\"]}" + pad + "}],"
                    + "\"playAddr\":\"https://v16.tiktokcdn.com/c.mp4\",\"downloadAddr\":\"https://v16.tiktokcdn.com/d.mp4\"}</script>";
            GenericVideoExtractor.GenericVideo tiktok = GenericVideoExtractor.extract(
                    server.put("/tiktok.com/@dancer/video/7301", page));
            assertEquals("Dance", tiktok.title);
            // Expected ranking: c, the same URL as playAddr, first as Highest quality; then a, the
            // other h264 entry at 800,000; then b, the h265 entry despite its higher 2,000,000
            // bitrate; then downloadAddr last as Video (alt).
            assertEquals(List.of("https://v16.tiktokcdn.com/c.mp4", "https://v16.tiktokcdn.com/a.mp4",
                    "https://v16.tiktokcdn.com/b.mp4", "https://v16.tiktokcdn.com/d.mp4"), urls(tiktok));
            assertEquals("Highest quality", tiktok.options.get(0).label);
            assertEquals("Video (alt)", tiktok.options.get(3).label);

            GenericVideoExtractor.GenericVideo insta = GenericVideoExtractor.extract(server.put("/instagram.com/reel/Cx1/",
                    "<meta content=\"Insta clip\" property=\"og:title\"><script>{\"video_url\":\"https://scontent.cdninstagram.com/v/low.mp4\","
                            + "\"video_versions\":[{\"type\":101,\"url\":\"https:\\/\\/scontent.cdninstagram.com\\/v\\/hq.mp4?a=1\\u0026b=2\"}]}</script>"));
            assertEquals("Insta clip", insta.title);
            assertEquals(List.of("https://scontent.cdninstagram.com/v/hq.mp4?a=1&b=2",
                    "https://scontent.cdninstagram.com/v/low.mp4"), urls(insta));
        }
    }

    @Test
    void headContentLengthReadsTheHeadAnswer() throws IOException {
        try (LoopbackServer server = new LoopbackServer()) {
            // HEAD on a 12,345-byte body gives its Content-Length; an unknown path answers 404 and
            // gives -1.
            assertEquals(12345, GenericVideoExtractor.headContentLength(server.put("/v.mp4", new byte[12345])));
            assertEquals(-1, GenericVideoExtractor.headContentLength(server.url("/missing.mp4")));
        }
    }
}
