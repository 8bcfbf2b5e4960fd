/*
 * Pairs a string value with a file path, exposed only through getters; VALUE_KEY is the constant
 * string "value".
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
