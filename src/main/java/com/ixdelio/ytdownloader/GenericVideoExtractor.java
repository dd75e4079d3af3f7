/*
 * Works out which social platform a share link belongs to, fetches the page over HTTP, and scrapes
 * direct MP4 links from embedded JSON, Open Graph meta tags and raw CDN URLs into a GenericVideo
 * with a title and an ordered list of options. extract drives the network path: one desktop fetch,
 * the platform parser, a CDN-link fallback, then platform-specific retries over alternate page
 * URLs and User-Agents until an option appears. extractFromHtml runs the same parsers on HTML the
 * caller already holds. Every parser appends to the shared options list and skips URLs already in
 * it, so sources added earlier keep their place at the front. headContentLength separately asks a
 * server for a file's size.
 */
package com.ixdelio.ytdownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GenericVideoExtractor {

    /**
     * One downloadable stream: the label shown for it, its direct URL and a file suffix, which is
     * "mp4" for every option built in this class.
     */
    public static class GenericOption {
        public String label;
        public String url;
        public String suffix;

        public GenericOption(String label, String url, String suffix) {
            this.label = label;
            this.url = url;
            this.suffix = suffix;
        }
    }

    /**
     * Result of a scrape; title is null when no non-empty og:title was found, and options lists
     * the preferred sources first.
     */
    public static class GenericVideo {
        public String title;
        public String platform;
        public List<GenericOption> options = new ArrayList<>();
    }

    public static String detectPlatform(String url) {
        if (url == null) return "Unknown";
        String lower = url.toLowerCase();
        if (lower.contains("youtube.com") || lower.contains("youtu.be")) return "YouTube";
        if (lower.contains("facebook.com") || lower.contains("fb.watch") || lower.contains("fb.gg")) return "Facebook";
        if (lower.contains("tiktok.com")) return "TikTok";
        if (lower.contains("instagram.com") || lower.contains("instagr.am")) return "Instagram";
        return "Unknown";
    }

    public static String extractId(String shareUrl, String platform) {
    if (shareUrl == null) return "";
    try {
        if ("Facebook".equals(platform)) {
            Matcher m = Pattern.compile("/(?:videos|reel)/([0-9]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
            m = Pattern.compile("/share/[vr]/([A-Za-z0-9_-]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
            m = Pattern.compile("[?&]v=([0-9]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
            m = Pattern.compile("fb\\.watch/([A-Za-z0-9_-]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
        } else if ("TikTok".equals(platform)) {
            Matcher m = Pattern.compile("/video/([0-9]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
            m = Pattern.compile("tiktok\\.com/(?:t/)?([A-Za-z0-9]+)/?$").matcher(shareUrl);
            if (m.find()) return m.group(1);
        } else if ("Instagram".equals(platform)) {
            Matcher m = Pattern.compile("/(?:reel|reels|p)/([A-Za-z0-9_-]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
            m = Pattern.compile("/share/(?:reel|reels)/([A-Za-z0-9_-]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
            m = Pattern.compile("instagr\\.am/(?:reel|p)/([A-Za-z0-9_-]+)").matcher(shareUrl);
            if (m.find()) return m.group(1);
        }
    } catch (Throwable ignore) {}
    return "";
}

/**
 * No network is used here; for a platform without a parser only the generic fallbacks run, and
 * parseCdnFallback then looks for TikTok CDN hosts.
 */
public static GenericVideo extractFromHtml(String html, String platform) throws IOException {
    GenericVideo video = new GenericVideo();
    video.platform = platform;
    video.title = metaContent(html, "og:title");
    // An empty title becomes null so that callers see a single absent value.
    if (video.title != null && video.title.isEmpty()) video.title = null;

    if ("Facebook".equals(platform)) {
        parseFacebook(html, video);
    } else if ("Instagram".equals(platform)) {
        parseInstagram(html, video);
    } else if ("TikTok".equals(platform)) {
        parseTikTok(html, video);
    }

    if (video.options.isEmpty()) parseCdnFallback(html, platform, video);
    if (video.options.isEmpty()) parseAnyMp4(html, video);

    if (video.options.isEmpty()) {
        try {
            Matcher vs = Pattern.compile("<video[^>]+src=[\"']([^\"']+)[\"']").matcher(html);
            Set<String> seen = new LinkedHashSet<>();
            for (GenericOption existing : video.options) seen.add(existing.url);
            // Only the first usable <video> source is taken
            while (vs.find()) {
                String src = decodeHtmlEntities(vs.group(1));
                if (src.startsWith("http") && src.contains(".mp4")) {
                    if (seen.add(src)) {
                        video.options.add(new GenericOption("Video", src, "mp4"));
                        break;
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    // Reached only when every parser and fallback left the list empty.
    if (video.options.isEmpty()) throw new IOException("No video found");
    return video;
}

public static GenericVideo extract(String shareUrl) throws IOException {
    String platform = detectPlatform(shareUrl);
    // YouTube and unknown links are rejected before any request is made.
    if (!"Facebook".equals(platform) && !"TikTok".equals(platform) && !"Instagram".equals(platform)) {
        throw new IOException("Platform not supported");
    }

    String html = fetchHtml(shareUrl);

    GenericVideo video = new GenericVideo();
    video.platform = platform;
    video.title = metaContent(html, "og:title");
    if (video.title != null && video.title.isEmpty()) video.title = null;

    if ("Facebook".equals(platform)) {
        parseFacebook(html, video);
    } else if ("Instagram".equals(platform)) {
        parseInstagram(html, video);
    } else {
        parseTikTok(html, video);
    }

    // The CDN scan runs only when the platform parser found nothing, and it stops once three
    // options exist.
    if (video.options.isEmpty()) {
        parseCdnFallback(html, platform, video);
    }

    // Builds an ordered list of Facebook page variants and tries each with the iPhone User-Agent
    // and then the desktop one, stopping at the first page that yields an option.
    if (video.options.isEmpty() && "Facebook".equals(platform)) {
        String fbId = extractId(shareUrl, platform);
        String[] fbUas = {
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36"
        };
        List<String> fbTryUrls = new ArrayList<>();
        fbTryUrls.add(shareUrl);
        try {
            // The whole share URL is encoded into the href parameter of the plugin page, so its
            // slashes and query characters survive as one value.
            fbTryUrls.add("https://www.facebook.com/plugins/video.php?href=" + URLEncoder.encode(shareUrl, "UTF-8"));
        } catch (Throwable ignore) {}
        if (fbId != null && !fbId.isEmpty()) {
            // Only numeric ids, such as 123 from "/videos/123", get the watch and www reel forms;
            // share tokens get only the m and mbasic reel forms.
            if (fbId.matches("[0-9]+")) {
                fbTryUrls.add("https://mbasic.facebook.com/watch/?v=" + fbId);
                fbTryUrls.add("https://m.facebook.com/watch/?v=" + fbId);
                fbTryUrls.add("https://www.facebook.com/watch/?v=" + fbId);
                fbTryUrls.add("https://www.facebook.com/reel/" + fbId);
            }
            fbTryUrls.add("https://m.facebook.com/reel/" + fbId);
            fbTryUrls.add("https://mbasic.facebook.com/reel/" + fbId);
        }
        try {
            if (shareUrl.contains("facebook.com/")) {
                String pathPart = shareUrl.substring(shareUrl.indexOf("facebook.com/") + "facebook.com/".length());
                fbTryUrls.add("https://m.facebook.com/" + pathPart);
                fbTryUrls.add("https://mbasic.facebook.com/" + pathPart);
            }
        } catch (Throwable ignore) {}

        outer:
        for (String tryUrl : fbTryUrls) {
            for (String ua : fbUas) {
                // Checked before each fetch, so no further requests are made once any option has
                // been added.
                if (!video.options.isEmpty()) break outer;
                try {
                    // A failed fetch or parse is swallowed, and the loop moves on to the next
                    // User-Agent or URL.
                    String page = fetchHtmlWithUa(tryUrl, ua);
                    parseFacebook(page, video);
                    if (video.options.isEmpty()) parseCdnFallback(page, platform, video);
                    if (video.options.isEmpty()) parseAnyMp4(page, video);
                    // The title is taken from the first retried page that carries one, and only
                    // while it is still missing.
                    if (video.title == null) video.title = metaContent(page, "og:title");
                } catch (Throwable ignore) {}
            }
        }
    }

    // One retry of the original link with a different desktop User-Agent string; parseTikTok
    // already falls back to parseAnyMp4 on its own.
    if (video.options.isEmpty() && "TikTok".equals(platform)) {
        try {
            String page = fetchHtmlWithUa(shareUrl, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36");
            parseTikTok(page, video);
            if (video.options.isEmpty()) parseCdnFallback(page, platform, video);
            if (video.title == null) video.title = metaContent(page, "og:title");
        } catch (Throwable ignore) {}
    }

    // With an id, eight URLs are tried (page, embed, captioned embed and the JSON query form, each
    // for reel and p) with two User-Agents, so up to 16 fetches; without an id only the share link
    // is retried.
    if (video.options.isEmpty() && "Instagram".equals(platform)) {
        String instId = extractId(shareUrl, platform);
        String[] instTryUrls;
        if (instId != null && !instId.isEmpty()) {
            instTryUrls = new String[] {
                "https://www.instagram.com/reel/" + instId + "/",
                "https://www.instagram.com/p/" + instId + "/",
                "https://www.instagram.com/reel/" + instId + "/embed/",
                "https://www.instagram.com/reel/" + instId + "/embed/captioned/",
                "https://www.instagram.com/p/" + instId + "/embed/",
                "https://www.instagram.com/p/" + instId + "/embed/captioned/",
                "https://www.instagram.com/reel/" + instId + "/?__a=1&__d=dis",
                "https://www.instagram.com/p/" + instId + "/?__a=1&__d=dis"
            };
        } else {
            instTryUrls = new String[] { shareUrl };
        }
        String[] instUas = {
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36"
        };
        outer:
        for (String tryUrl : instTryUrls) {
            for (String ua : instUas) {
                if (!video.options.isEmpty()) break outer;
                try {
                    String page = fetchHtmlWithUa(tryUrl, ua);
                    parseInstagram(page, video);
                    if (video.options.isEmpty()) parseCdnFallback(page, platform, video);
                    if (video.options.isEmpty()) parseAnyMp4(page, video);
                    if (video.title == null) video.title = metaContent(page, "og:title");
                } catch (Throwable ignore) {}
            }
        }
    }

    if (video.options.isEmpty()) throw new IOException("No video found");
    return video;
}

/**
 * Finds https URLs whose host name contains a platform CDN token and adds them until the list
 * holds three options, counting any already present. Hosts are scanned in the listed order.
 */
private static void parseCdnFallback(String html, String platform, GenericVideo video) {
    Set<String> seen = new LinkedHashSet<>();
    for (GenericOption existing : video.options) seen.add(existing.url);
    String[] hosts;
    if ("Facebook".equals(platform)) {
        hosts = new String[] { "fbcdn", "scontent" };
    } else if ("Instagram".equals(platform)) {
        hosts = new String[] { "cdninstagram", "fbcdn", "scontent" };
    } else {
        hosts = new String[] { "tiktokcdn" };
    }
    for (String host : hosts) {
        // The cap is checked before each host so that a later host is not scanned once three
        // options exist.
        if (video.options.size() >= 3) break;
        try {
            Matcher m = Pattern.compile("https://[A-Za-z0-9._-]*" + host + "[A-Za-z0-9._-]*/[^\\s\"'<>]+")
                .matcher(html);
            while (m.find()) {
                String raw = m.group(0);
                String decoded = decodeHtmlEntities(decodeJsonEscapes(raw));
                decoded = decoded.replaceAll("[,\\]}]+$", "");
                if (!decoded.startsWith("https://")) continue;
                // TikTok and Instagram links must contain "video" or ".mp4"; Facebook CDN links
                // are accepted without this filter.
                if ("TikTok".equals(platform)) {
                    if (!decoded.contains("video") && !decoded.contains(".mp4")) continue;
                }
                if ("Instagram".equals(platform)) {
                    if (!decoded.contains(".mp4") && !decoded.contains("video")) continue;
                }
                if (seen.add(decoded)) {
                    video.options.add(new GenericOption("Video", decoded, "mp4"));
                    if (video.options.size() >= 3) break;
                }
            }
        } catch (Throwable ignore) {}
    }
}

    
    /**
     * Sources are added in this order: the first video_versions entry, the first of four keys that
     * gives an http link, playback_url, then the og:video meta tags.
     */
    private static void parseInstagram(String html, GenericVideo video) {
    String videoUrl = firstJsonString(html, "video_url");
    if (videoUrl == null) videoUrl = firstJsonString(html, "playable_url");
    if (videoUrl == null) videoUrl = firstJsonString(html, "playable_url_quality_hd");
    if (videoUrl == null) videoUrl = firstJsonString(html, "browser_native_hd_url");
    String playbackUrl = firstJsonString(html, "playback_url");
    String versionUrl = null;
    try {
        // The lazy match cannot cross a "]", so it takes the url of the array's first entry only
        // when that url appears before any nested closing bracket.
        Matcher versionM = Pattern.compile("\"video_versions\"\\s*:\\s*\\[[^\\]]*?\"url\"\\s*:\\s*\"([^\"]+)\"")
            .matcher(html);
        if (versionM.find()) {
            String candidate = decodeJsonEscapes(versionM.group(1));
            if (candidate.startsWith("http")) versionUrl = candidate;
        }
    } catch (Throwable ignore) {}
    // Each more specific tag is tried first; the plain "og:video" pattern needs a quote right
    // after the name, so it does not match "og:video:url".
    String ogVideo = metaContent(html, "og:video:secure_url");
    if (ogVideo == null) ogVideo = metaContent(html, "og:video:url");
    if (ogVideo == null) ogVideo = metaContent(html, "og:video");
    Set<String> seen = new LinkedHashSet<>();
    for (GenericOption existing : video.options) seen.add(existing.url);
    if (versionUrl != null && seen.add(versionUrl)) {
        video.options.add(new GenericOption("Video", versionUrl, "mp4"));
    }
    if (videoUrl != null && seen.add(videoUrl)) {
        video.options.add(new GenericOption("Video", videoUrl, "mp4"));
    }
    if (playbackUrl != null && seen.add(playbackUrl)) {
        video.options.add(new GenericOption("Video", playbackUrl, "mp4"));
    }
    if (ogVideo != null && seen.add(ogVideo)) {
        video.options.add(new GenericOption("Video", ogVideo, "mp4"));
    }
    // Runs only when the list is still empty, including options added before this parser was
    // called.
    if (video.options.isEmpty()) parseAnyMp4(html, video);
}

    /**
     * HD links come first, then SD, generic playable links, the legacy hd_src and sd_src fields, a
     * generic source field and the og:video meta tags, each labeled by quality where the key names
     * one.
     */
    private static void parseFacebook(String html, GenericVideo video) {
    String hdUrl = firstJsonString(html, "browser_native_hd_url");
    if (hdUrl == null) hdUrl = firstJsonString(html, "playable_url_quality_hd");
    String sdUrl = firstJsonString(html, "browser_native_sd_url");
    String playableUrl = firstJsonString(html, "playable_url");
    String videoUrl = firstJsonString(html, "video_url");
    String hdSrc = firstJsonString(html, "hd_src");
    String sdSrc = firstJsonString(html, "sd_src");
    String source = firstJsonString(html, "source");
    if (source != null && !source.endsWith(".mp4")) source = null;
    String ogVideo = metaContent(html, "og:video:secure_url");
    if (ogVideo == null) ogVideo = metaContent(html, "og:video:url");
    if (ogVideo == null) ogVideo = metaContent(html, "og:video");
    Set<String> seen = new LinkedHashSet<>();
    for (GenericOption existing : video.options) seen.add(existing.url);
    if (hdUrl != null && seen.add(hdUrl)) {
        video.options.add(new GenericOption("Video (HD)", hdUrl, "mp4"));
    }
    if (sdUrl != null && seen.add(sdUrl)) {
        video.options.add(new GenericOption("Video (SD)", sdUrl, "mp4"));
    }
    if (playableUrl != null && seen.add(playableUrl)) {
        video.options.add(new GenericOption("Video", playableUrl, "mp4"));
    }
    if (videoUrl != null && seen.add(videoUrl)) {
        video.options.add(new GenericOption("Video", videoUrl, "mp4"));
    }
    if (hdSrc != null && seen.add(hdSrc)) {
        video.options.add(new GenericOption("Video (HD)", hdSrc, "mp4"));
    }
    if (sdSrc != null && seen.add(sdSrc)) {
        video.options.add(new GenericOption("Video (SD)", sdSrc, "mp4"));
    }
    if (source != null && seen.add(source)) {
        video.options.add(new GenericOption("Video", source, "mp4"));
    }
    if (ogVideo != null && seen.add(ogVideo)) {
        video.options.add(new GenericOption("Video", ogVideo, "mp4"));
    }
    if (video.options.isEmpty()) parseAnyMp4(html, video);
}

    /**
     * Pairs each Bitrate value with the first PlayAddr URL that follows it and ranks each pair by
     * codec, then adds links in rank order before falling back to single JSON fields.
     */
    private static void parseTikTok(String html, GenericVideo video) {
    try {
        final List<Long> keys = new ArrayList<>();
        final Map<Long, String> urlByBitrate = new HashMap<>();
        final Map<Long, Integer> codecRank = new HashMap<>();
        // The lazy gap of up to 2000 characters ties a bitrate to the nearest following PlayAddr
        // object, and only its first UrlList entry is captured.
        Matcher matcher = Pattern.compile("\"Bitrate\"\\s*:\\s*(\\d+)[\\s\\S]{0,2000}?\"PlayAddr\"\\s*:\\s*\\{[^}]*?\"UrlList\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
            .matcher(html);
        while (matcher.find()) {
            try {
                long bitrate = Long.parseLong(matcher.group(1));
                String playUrl = decodeJsonEscapes(matcher.group(2));
                if (!playUrl.startsWith("https://")) continue;
                // Only the first URL seen for a given bitrate is kept.
                if (urlByBitrate.containsKey(bitrate)) continue;
                // A window from 500 characters before to 3000 after the match is lowercased and
                // searched for codec names; the checks run in the order shown, so a window that
                // mentions both "h264" and "hevc" ranks 2.
                int from = Math.max(0, matcher.start() - 500);
                int to = Math.min(html.length(), matcher.end() + 3000);
                String context = html.substring(from, to).toLowerCase();
                // Lower rank sorts first: 0 = H.264, 1 = unknown, 2 = HEVC, 3 = ByteVC
                int rank = context.contains("bytevc") ? 3
                             : (context.contains("h265") || context.contains("hevc")) ? 2
                             : (context.contains("h264") || context.contains("avc")) ? 0
                             : (playUrl.toLowerCase().contains("h265") || playUrl.toLowerCase().contains("hevc") ? 2 : 1);
                urlByBitrate.put(bitrate, playUrl);
                codecRank.put(bitrate, rank);
                keys.add(bitrate);
            } catch (Throwable ignore) {}
        }
        // Sorts by rank and then by bitrate from highest to lowest; H.264 at 1200000 and HEVC at
        // 2500000 put the H.264 link first as "Highest quality" and the HEVC link second with its
        // codec label.
        keys.sort((left, right) -> {
            int leftRank = codecRank.getOrDefault(left, 1);
            int rightRank = codecRank.getOrDefault(right, 1);
            if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
            return Long.compare(right, left);
        });
        Set<String> seen = new LinkedHashSet<>();
        for (GenericOption existing : video.options) seen.add(existing.url);
        for (int i = 0; i < keys.size(); i++) {
            String url = urlByBitrate.get(keys.get(i));
            if (url != null && seen.add(url)) {
                int rank = codecRank.getOrDefault(keys.get(i), 1);
                // Ranks 2 and 3 get fixed codec labels whatever their position; other labels use
                // the sorted index, so the second key is "High quality 2" even if the first was
                // skipped as a duplicate.
                String label = (rank == 3)
                        ? "High quality (ByteVC — কিছু ফোনে কালো দেখাতে পারে)"
                        : (rank == 2)
                        ? "High quality (HEVC — কিছু ফোনে কালো দেখাতে পারে)"
                        : (i == 0 ? "Highest quality" : "High quality " + (i + 1));
                video.options.add(new GenericOption(label, url, "mp4"));
            }
        }
    } catch (Throwable ignore) {}
    // Each key may be a plain string or an object whose urlList holds the link; the uppercase
    // PlayAddr form is looked up only as an object.
    String playAddr = firstJsonString(html, "playAddr");
    if (playAddr == null) playAddr = firstJsonUrlList(html, "playAddr");
    String downloadAddr = firstJsonString(html, "downloadAddr");
    if (downloadAddr == null) downloadAddr = firstJsonUrlList(html, "downloadAddr");
    String playUrl = firstJsonString(html, "playUrl");
    if (playUrl == null) playUrl = firstJsonUrlList(html, "playUrl");
    String videoUrl = firstJsonString(html, "videoUrl");
    String upperPlayAddr = firstJsonUrlList(html, "PlayAddr");
    Set<String> seen = new LinkedHashSet<>();
    for (GenericOption existing : video.options) seen.add(existing.url);
    if (playAddr != null && seen.add(playAddr)) {
        video.options.add(new GenericOption("Video", playAddr, "mp4"));
    }
    if (downloadAddr != null && seen.add(downloadAddr)) {
        video.options.add(new GenericOption("Video (alt)", downloadAddr, "mp4"));
    }
    if (playUrl != null && seen.add(playUrl)) {
        video.options.add(new GenericOption("Video", playUrl, "mp4"));
    }
    if (upperPlayAddr != null && seen.add(upperPlayAddr)) {
        video.options.add(new GenericOption("Video", upperPlayAddr, "mp4"));
    }
    // videoUrl is kept only when it points at a TikTok CDN host.
    if (videoUrl != null && videoUrl.contains("tiktokcdn")) {
        if (seen.add(videoUrl)) {
            video.options.add(new GenericOption("Video", videoUrl, "mp4"));
        }
    }
    if (video.options.isEmpty()) parseAnyMp4(html, video);
}

    /**
     * Takes any https URL containing ".mp4", in page order, until the list holds three options,
     * counting any already present.
     */
    private static void parseAnyMp4(String html, GenericVideo video) {
    try {
        Set<String> seen = new LinkedHashSet<>();
        for (GenericOption existing : video.options) seen.add(existing.url);
        Matcher matcher = Pattern.compile("https://[^\\s\"'<>]+\\.mp4[^\\s\"'<>]*")
                .matcher(html);
        while (matcher.find()) {
            String raw = matcher.group(0);
            // JSON escapes are decoded before HTML entities, so an escaped ampersand that forms
            // &amp; is then reduced to &.
            String candidate = decodeHtmlEntities(decodeJsonEscapes(raw));
            // Strips trailing commas, brackets and braces left over from JSON surroundings.
            candidate = candidate.replaceAll("[,\\]}]+$", "");
            if (candidate.startsWith("https://")) {
                if (seen.add(candidate)) {
                    video.options.add(new GenericOption("Video", candidate, "mp4"));
                    if (video.options.size() >= 3) break;
                }
            }
        }
    } catch (Throwable ignore) {}
}

    /**
     * Only the first occurrence of the key is examined; if that value is not an http link the
     * result is null, even when a later occurrence is one.
     */
    private static String firstJsonString(String html, String key) {
    try {
        Matcher matcher = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\""
        ).matcher(html);
        if (!matcher.find()) return null;
        String rawStr = matcher.group(1);
        // Decoding twice handles strings escaped twice; the raw text "\\\/" becomes "\/" after the
        // first pass and "/" after the second.
        String decoded = decodeJsonEscapes(decodeJsonEscapes(rawStr));
        return decoded.startsWith("http") ? decoded : null;
    } catch (Throwable ignored) {
        return null;
    }
}

    /**
     * The lazy match cannot cross a "}", so urlList must come before the first closing brace after
     * the key, and only the list's first entry is returned.
     */
    private static String firstJsonUrlList(String html, String key) {
    try {
        Matcher matcher = Pattern.compile(
            "\"" + Pattern.quote(key) + "\"\\s*:\\s*\\{[^}]*?\"urlList\"\\s*:\\s*\\[\\s*\"([^\"]+)\""
        ).matcher(html);
        if (!matcher.find()) return null;
        String candidate = decodeJsonEscapes(matcher.group(1));
        return candidate.startsWith("http") ? candidate : null;
    } catch (Throwable ignored) {
        return null;
    }
}

    /**
     * Accepts either attribute order, property before content or content before property, and
     * matches tag and attribute names case-insensitively; the content value is entity-decoded.
     */
    private static String metaContent(String html, String property) {
    try {
        Matcher grab = Pattern.compile(
                "<meta[^>]+property=[\"']" + Pattern.quote(property) + "[\"'][^>]+content=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE
        ).matcher(html);
        if (grab.find()) return decodeHtmlEntities(grab.group(1));
        grab = Pattern.compile(
                "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+property=[\"']" + Pattern.quote(property) + "[\"']",
                Pattern.CASE_INSENSITIVE
        ).matcher(html);
        if (grab.find()) return decodeHtmlEntities(grab.group(1));
        return null;
    } catch (Throwable ignored) {
        return null;
    }
}

    /**
     * The &amp; entity is replaced first, so &amp;lt; decodes all the way to <.
     */
    private static String decodeHtmlEntities(String s) {
	// Only these five entities are handled; numeric references other than &#39; are left as they
	// are.
	if (s == null) return null;
	return s.replace("&amp;", "&")
			.replace("&quot;", "\"")
			.replace("&#39;", "'")
			.replace("&lt;", "<")
			.replace("&gt;", ">");
}

    private static String decodeJsonEscapes(String s) {
	if (s == null) return null;
	StringBuilder out = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if (c == '\\' && i + 1 < s.length()) {
			char n = s.charAt(i + 1);
			if (n == 'u' && i + 5 < s.length()) {
				try {
					// Invalid hex such as "00zz" throws, which is caught, and the backslash is
					// then copied literally.
					int code = Integer.parseInt(s.substring(i + 2, i + 6), 16);
					out.append((char) code);
					i += 5;
					continue;
				} catch (Throwable ignored) {}
			} else if (n == '/') {
				out.append('/');
				i++;
				continue;
			} else if (n == '\\') {
				out.append('\\');
				i++;
				continue;
			}
		}
		out.append(c);
	}
	return out.toString();
}

    /**
     * Default fetch with a desktop User-Agent string.
     */
    private static String fetchHtml(String urlStr) throws IOException {
    return fetchHtmlWithUa(urlStr, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
}

    /**
     * Fetches a page with the given User-Agent, 20-second timeouts and a Referer chosen by a
     * substring of the URL, and returns the body as a UTF-8 string.
     */
    private static String fetchHtmlWithUa(String urlStr, String ua) throws IOException {
    URL url = new URL(urlStr);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("GET");
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(20000);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", ua);
    connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
    connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
    if (urlStr.contains("facebook.com")) {
        connection.setRequestProperty("Referer", "https://www.facebook.com/");
    } else if (urlStr.contains("tiktok.com")) {
        connection.setRequestProperty("Referer", "https://www.tiktok.com/");
    } else if (urlStr.contains("instagram.com")) {
        connection.setRequestProperty("Referer", "https://www.instagram.com/");
    }
    // Asking for the status first lets error responses be read through the error stream instead of
    // failing at once.
    int code = connection.getResponseCode();
    InputStream in;
    try {
        in = connection.getInputStream();
    } catch (IOException e) {
        in = connection.getErrorStream();
    }
    if (in == null) throw new IOException("No response");
    // The body is unzipped only when the server reports gzip encoding.
    boolean gzip = "gzip".equalsIgnoreCase(connection.getContentEncoding());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream is closed even when a read fails, so a failed page does not hold its connection.
    try {
        if (gzip) {
            in = new GZIPInputStream(in);
        }
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // Instagram pages are allowed to be larger than the others
            int limit = urlStr.contains("instagram.com") ? 20 * 1024 * 1024 : 8 * 1024 * 1024;
            if (total > limit) break;
            out.write(buffer, 0, read);
        }
    } finally {
        in.close();
    }
    // The status is checked only after the body is read; codes from 200 to 399 are accepted.
    if (code < 200 || code >= 400) {
        throw new IOException("HTTP " + code);
    }
    // The bytes are decoded as UTF-8 whatever charset the server declares.
    return out.toString("UTF-8");
}

    /**
     * Sends a HEAD request with 5-second timeouts and returns the reported Content-Length. An
     * error status, a missing or zero length, or any exception gives -1, so a header of
     * "Content-Length: 0" also gives -1.
     */
    public static long headContentLength(String urlStr) {
	try {
		URL url = new URL(urlStr);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("HEAD");
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		con.setInstanceFollowRedirects(true);
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
		int code = con.getResponseCode();
		if (code < 200 || code >= 400) return -1;
		long len = con.getContentLengthLong();
		return len > 0 ? len : -1;
	} catch (Throwable ignored) {
		return -1;
	}
}
}
