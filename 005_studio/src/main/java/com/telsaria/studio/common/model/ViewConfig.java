package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

/**
 * A views config file (e.g. views.xml) with its parsed DOM. It is valid when the file could be
 * parsed; an invalid config has a null document and is left out of
 * Module#getViewConfigForProjectModule.
 */
public class ViewConfig implements CubaConfig {

    private final Path realPath;
    private final String path;
    private final Document document;
    private final boolean valid;

    public ViewConfig(Path realPath, String path, Document document, boolean valid) {
        this.realPath = realPath;
        this.path = path;
        this.document = document;
        this.valid = valid;
    }

    @Override
    public Path getRealPath() {
        return realPath;
    }

    public String getPath() {
        return path;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return path;
    }
}
