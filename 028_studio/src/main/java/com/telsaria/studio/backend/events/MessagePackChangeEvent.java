/*
 * Immutable event object carrying the Path of a message pack that changed.
 */
package com.telsaria.studio.backend.events;

import java.nio.file.Path;

public class MessagePackChangeEvent {

    private Path path;

    public MessagePackChangeEvent(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
