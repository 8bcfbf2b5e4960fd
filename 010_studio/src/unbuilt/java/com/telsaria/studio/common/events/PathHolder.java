/*
 * Holds one file-system Path, set in the constructor, with no setter.
 */
package com.telsaria.studio.common.events;

import java.nio.file.Path;

public class PathHolder {

    private Path path;

    public PathHolder(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
