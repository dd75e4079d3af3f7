/*
 * Stand-in for the NewPipe Extractor library: an audio stream of one audio track.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.Locale;

import org.schabi.newpipe.extractor.MediaFormat;

public class AudioStream extends Stream {

    private final int averageBitrate;
    private final int bitrate;
    private final String audioTrackId;
    private final String audioTrackName;

    public AudioStream(String content, MediaFormat format, int averageBitrate, int bitrate,
                       String audioTrackId, String audioTrackName) {
        super(content, format);
        this.averageBitrate = averageBitrate;
        this.bitrate = bitrate;
        this.audioTrackId = audioTrackId;
        this.audioTrackName = audioTrackName;
    }

    /** Kilobits per second, or -1 when unknown. */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    /** Bits per second. */
    public int getBitrate() {
        return bitrate;
    }

    public String getAudioTrackId() {
        return audioTrackId;
    }

    public String getAudioTrackName() {
        return audioTrackName;
    }

    /** The language part of the track id ("en" of "en.4"), or null. */
    public Locale getAudioLocale() {
        if (audioTrackId == null || audioTrackId.isEmpty()) {
            return null;
        }
        return Locale.forLanguageTag(audioTrackId.split("\\.")[0]);
    }
}
