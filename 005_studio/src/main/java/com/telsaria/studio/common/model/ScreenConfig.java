package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

/**
 * Holds a parsed screen config document with its resolved file path and its path string. There are
 * no setters.
 */
public class ScreenConfig {
    private Path realPath;
    private String path;
    private Document document;

    public ScreenConfig(Path realPath, String path, Document document) {
        this.realPath = realPath;
        this.path = path;
        this.document = document;
    }

    public Path getRealPath() {
        return realPath;
    }

    public String getPath() {
        return path;
    }

    public Document getDocument() {
        return document;
    }
}
