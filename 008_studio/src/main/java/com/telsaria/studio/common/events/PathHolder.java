/*
 * Mutable box for one java.nio.file.Path, set at construction and replaceable through setPath.
 */
package com.telsaria.studio.common.events;

import java.nio.file.Path;

public class PathHolder {

    private Path path;

    public PathHolder(final Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(final Path path) {
        this.path = path;
    }
}
