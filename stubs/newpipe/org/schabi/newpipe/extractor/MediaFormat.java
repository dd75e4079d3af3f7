/*
 * Stand-in for the NewPipe Extractor library: the containers a stream can come in.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MP4("mp4"),
    WEBM("webm"),
    M4A("m4a");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    /** video/mp4 gives MP4, video/webm and audio/webm give WEBM, audio/mp4 gives M4A, else null. */
    public static MediaFormat fromMimeType(String mimeType) {
        String type = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase();
        switch (type) {
            case "video/mp4": return MP4;
            case "video/webm":
            case "audio/webm": return WEBM;
            case "audio/mp4": return M4A;
            default: return null;
        }
    }
}
