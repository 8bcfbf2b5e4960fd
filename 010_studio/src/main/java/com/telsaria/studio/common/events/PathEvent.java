/*
 * Mutable event holding one file system Path, readable through the getter and replaceable through
 * the setter.
 */
package com.telsaria.studio.common.events;

import java.nio.file.Path;

public class PathEvent {
    private Path path;

    public PathEvent(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
