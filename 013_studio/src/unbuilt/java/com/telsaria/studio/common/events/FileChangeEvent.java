/*
 * Pairs a file path with one of four change kinds. There are no setters, so both stay as they were
 * at construction, and toString prints both in braces.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

import java.nio.file.Path;

@MarkerAnnotation
public class FileChangeEvent {
    private Path path;
    private FileChangeType type;

    public FileChangeEvent(Path path, FileChangeType type) {
        this.path = path;
        this.type = type;
    }

    public Path getPath() {
        return path;
    }

    public FileChangeType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FileChangeEvent{" +
                "path=" + path +
                ", type=" + type +
                '}';
    }
}
