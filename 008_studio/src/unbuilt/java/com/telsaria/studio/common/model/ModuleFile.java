/*
 * Read-only bundle that ties one XML DOM Document to the application module it belongs to, with
 * both its file system path and its path string; every field is set once in the constructor.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ModuleFile {

    private AppModule module;
    private Path realPath;
    private String path;
    private Document document;

    public ModuleFile(AppModule module, Path realPath, String path, Document document) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.document = document;
    }

    public AppModule getModule() {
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
