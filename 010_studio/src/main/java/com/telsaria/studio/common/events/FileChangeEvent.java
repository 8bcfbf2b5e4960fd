/*
 * AsyncEvent-marked event reporting one file system change as an immutable pair of path and change
 * kind, with a toString for logging.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

import java.nio.file.Path;

@AsyncEvent
public class FileChangeEvent {
    public enum Type {
        CREATE,
        DELETE,
        MODIFY,
        UNKNOWN
    }

    private Path path;

    private Type type;

    public FileChangeEvent(Path path, Type type) {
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
        // Prints both fields, for example FileChangeEvent{path=a/b.txt, type=MODIFY}.
        return "FileChangeEvent{" +
                "path=" + path +
                ", type=" + type +
                '}';
    }
}
