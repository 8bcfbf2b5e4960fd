/*
 * Pairs a string value with a file path; both are set once in the constructor, since the class has
 * no setters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class ValuePath {
    public static final String VALUE_KEY = "value";
    private String value;
    private Path path;

    public ValuePath(String value, Path path) {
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
