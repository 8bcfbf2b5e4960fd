/*
 * Pairs a file path with whether that file was modified or deleted. There are no setters, so both
 * values stay as they were at construction.
 */
package com.telsaria.studio.common.events;

import java.nio.file.Path;

public class InternalFileChangeEvent {
    private Path path;
    private InternalFileChangeType type;

    public InternalFileChangeEvent(Path path, InternalFileChangeType type) {
        this.path = path;
        this.type = type;
    }

    public Path getPath() {
        return path;
    }

    public InternalFileChangeType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FileChangeInternallyEvent{" +
                "path=" + path +
                ", type=" + type +
                '}';
    }
}
