/*
 * Immutable-by-interface bundle that ties a parsed DOM Document to the Module it belongs to. It
 * also carries a filesystem Path and a separate string path. It only stores what the constructor
 * receives and exposes it through getters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ModuleDocument {

    private Module module;
    private Path realPath;
    private String path;
    private Document document;

    public ModuleDocument(Module module, Path realPath, String path, Document document) {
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
