package com.telsaria.studio.common.model;

import java.nio.file.Path;

/**
 * Pairs an html template value with its file. toString returns the value, so it displays as that
 * text.
 */
public class HtmlTemplateInfo {

    public static final String VALUE = "value";
    private String value;
    private Path path;

    public HtmlTemplateInfo(String value, Path path) {
        this.value = value;
        this.path = path;
    }

    public String getValue() {
        return value;
    }

    public Path getPath() {
        return path;
    }

    public String toString() {
        return value;
    }
}
