/*
 * Holder that ties a module to its XML persistence file: the file-system path, a path string and
 * the parsed DOM Document. All four are set once in the constructor, and there are no setters to
 * change them later.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class PersistenceConfig {
    private Module module;
    private Path realPath;
    private String path;
    private Document document;

    public PersistenceConfig(Module module, Path realPath, String path, Document document) {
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
