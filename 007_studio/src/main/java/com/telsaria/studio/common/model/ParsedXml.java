/*
 * Immutable holder tying a parsed DOM Document to its owning module, a file system Path and a
 * separate path string. Nothing is computed; the getters return the constructor's arguments as
 * given.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ParsedXml {
    private Module module;
    /**
     * realPath and path are stored independently and never checked against each other.
     */
    private Path realPath;
    private String path;
    private Document document;

    public ParsedXml(Module module, Path realPath, String path, Document document) {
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
