/*
 * Immutable pair of a path and a recursive flag; neither value is checked or changed.
 */
package com.telsaria.studio.common;

import java.nio.file.Path;

public class PathFlag {
    private final Path path;
    private final boolean recursive;

    public PathFlag(Path path, boolean recursive) {
        this.path = path;
        this.recursive = recursive;
    }

    public Path getPath() {
        return path;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
