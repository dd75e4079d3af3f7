/*
 * Stand-in for the NewPipe Extractor library, which no registry here serves.
 * Only the members that Snaply calls; it knows the YouTube service alone.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class NewPipe {

    private static Downloader downloader;
    private static final StreamingService YOUTUBE = new StreamingService("YouTube");

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    /** The YouTube service for a youtube.com or youtu.be link; any other link is not served. */
    public static StreamingService getServiceByUrl(String url) throws ExtractionException {
        String lower = url == null ? "" : url.toLowerCase();
        if (lower.contains("youtube.com") || lower.contains("youtu.be")) {
            return YOUTUBE;
        }
        throw new ExtractionException("No service can handle the url = \"" + url + "\"");
    }
}
