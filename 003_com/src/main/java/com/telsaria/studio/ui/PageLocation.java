package com.telsaria.studio.ui;

import java.nio.file.Path;

/**
 * File and line a page opens in the IDE. The two-argument constructor leaves line at 0.
 */
public class PageLocation {

    private Path path;
    private int line = 0;

    public PageLocation(AbstractPage abstractPage, Path path) {
        this.path = path;
    }

    public PageLocation(AbstractPage abstractPage, Path path, int line) {
        this.path = path;
        this.line = line;
    }

    public Path getPath() {
        return path;
    }

    public int getLine() {
        return line;
    }
}
