package com.telsaria.studio.common.model;

import java.nio.file.Path;

/**
 * A record storing a string and a path.
 * @see Path
 */
public class PathValue {
    /**
     * Key name for the string part.
     */
    public static final String VALUE_KEY = "value";

    /**
     * Both fields are set only by the constructor; there are no setters.
     */
    private String value;
    private Path path;

    public PathValue(String value, Path path) {
        this.value = value;
        this.path = path;
    }

    public String getValue() {
        return value;
    }

    public Path getPath() {
        return path;
    }
}
