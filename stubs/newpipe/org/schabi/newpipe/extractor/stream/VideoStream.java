/*
 * Stand-in for the NewPipe Extractor library: a video stream, with sound or video-only.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class VideoStream extends Stream {

    private final int height;
    private final int fps;
    private final int bitrate;
    private final boolean videoOnly;

    public VideoStream(String content, MediaFormat format, int height, int fps, int bitrate, boolean videoOnly) {
        super(content, format);
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.videoOnly = videoOnly;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    /** Bits per second. */
    public int getBitrate() {
        return bitrate;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
