/*
 * Stand-in for the NewPipe Extractor library. It downloads the link's page through the
 * Downloader handed to NewPipe.init and reads the ytInitialPlayerResponse object that a
 * YouTube watch page embeds: title, length and the streams that have a plain url.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamInfo {

    private String name;
    private long duration;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public static StreamInfo getInfo(StreamingService service, String url) throws ExtractionException, IOException {
        Response page = NewPipe.getDownloader().get(url);
        if (page.responseCode() >= 400) {
            throw new IOException("HTTP " + page.responseCode());
        }
        String html = page.responseBody() == null ? "" : page.responseBody();
        int at = html.indexOf("ytInitialPlayerResponse");
        int open = at < 0 ? -1 : html.indexOf('{', at);
        if (open < 0) {
            throw new ExtractionException("No player response in the page");
        }
        JsonObject player;
        try {
            // The reader stops after the first complete object, so the script around it is ignored.
            player = JsonParser.parseReader(new JsonReader(new StringReader(html.substring(open)))).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ExtractionException("Unreadable player response", e);
        }

        StreamInfo info = new StreamInfo();
        JsonObject details = object(player, "videoDetails");
        info.name = text(details, "title");
        info.duration = number(details, "lengthSeconds", 0);

        JsonObject data = object(player, "streamingData");
        for (JsonObject f : objects(data, "formats")) {
            String u = text(f, "url");
            if (u == null) continue;
            info.videoStreams.add(videoStream(f, u, false));
        }
        for (JsonObject f : objects(data, "adaptiveFormats")) {
            String u = text(f, "url");
            String mime = text(f, "mimeType");
            if (u == null || mime == null) continue;
            if (mime.startsWith("video/")) {
                info.videoOnlyStreams.add(videoStream(f, u, true));
            } else if (mime.startsWith("audio/")) {
                long average = number(f, "averageBitrate", -1);
                JsonObject track = object(f, "audioTrack");
                info.audioStreams.add(new AudioStream(u, MediaFormat.fromMimeType(mime), average > 0 ? (int) (average / 1000) : -1,
                        (int) number(f, "bitrate", 0), text(track, "id"), text(track, "displayName")));
            }
        }
        return info;
    }

    private static VideoStream videoStream(JsonObject f, String url, boolean videoOnly) {
        return new VideoStream(url, MediaFormat.fromMimeType(text(f, "mimeType")), (int) number(f, "height", 0),
                (int) number(f, "fps", 0), (int) number(f, "bitrate", 0), videoOnly);
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            JsonArray arr = o.getAsJsonArray(key);
            for (JsonElement e : arr) {
                if (e.isJsonObject()) list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static String text(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static long number(JsonObject o, String key, long absent) {
        try {
            String s = text(o, key);
            return s != null ? Long.parseLong(s) : absent;
        } catch (NumberFormatException e) {
            return absent;
        }
    }

    public String getName() {
        return name;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
