/*
 * Holder that ties a module to one XML metadata file: the file-system path, a path string and the
 * parsed DOM Document. All four values are set once in the constructor, and there are no setters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class MetadataConfig {
    private Module module;
    private Path realPath;
    private String path;
    private Document document;

    public MetadataConfig(Module module, Path realPath, String path, Document document) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.document = document;
    }

    public Module getModule() {
        return module;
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
