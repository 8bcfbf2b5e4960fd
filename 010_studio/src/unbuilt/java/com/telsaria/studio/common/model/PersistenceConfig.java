/*
 * Records one persistence config file of a module: the owning module, its real filesystem path, a
 * path string and the parsed DOM document. Every field is set in the constructor and read through
 * getters, with no setters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class PersistenceConfig {

    private AbstractModule module;

    private Path realPath;

    private String path;

    private Document document;

    public PersistenceConfig(AbstractModule module, Path realPath, String path, Document document) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.document = document;
    }

    public AbstractModule getModule() {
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
