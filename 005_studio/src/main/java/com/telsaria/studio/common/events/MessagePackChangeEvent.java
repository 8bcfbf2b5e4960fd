/*
 * Carries one Path, fixed at construction and read through getPath.
 */
package com.telsaria.studio.common.events;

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
