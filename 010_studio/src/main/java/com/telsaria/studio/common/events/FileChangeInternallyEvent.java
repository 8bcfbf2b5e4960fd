/*
 * Immutable event pairing a path with one of two change kinds, modify or delete; unlike
 * FileChangeEvent it has no create or unknown kind and no AsyncEvent mark.
 */
package com.telsaria.studio.common.events;

import java.nio.file.Path;

public class FileChangeInternallyEvent {
    public enum Type {
        MODIFY,
        DELETE
    }

    private Path path;

    private Type type;

    public FileChangeInternallyEvent(Path path, Type type) {
        this.path = path;
        this.type = type;
    }

    public Path getPath() {
        return path;
    }

    public Type getType() {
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
