/*
 * Read-only pairing of a metadata configuration's module, real file path, path string and parsed
 * XML document, all fixed at construction.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class MetadataConfig {

    private Module module;
    private Path realPath;
    private String path;
    /**
     * Returned as the same DOM object by getDocument, so changes made through it are seen by every
     * holder of this config.
     */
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
