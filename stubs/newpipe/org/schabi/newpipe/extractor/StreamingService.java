/*
 * Stand-in for the NewPipe Extractor library: a streaming service, known by its name.
 */
package org.schabi.newpipe.extractor;

public class StreamingService {

    private final String name;

    public StreamingService(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
