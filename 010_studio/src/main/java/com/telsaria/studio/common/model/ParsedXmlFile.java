/*
 * Read-only bundle that ties a parsed DOM Document to its Module, its file system path and a
 * string path. All four values are fixed by the constructor and exposed only through getters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ParsedXmlFile {
    private Module module;
    private Path realPath;
    private String path;
    private Document document;

    public ParsedXmlFile(Module module, Path realPath, String path, Document document) {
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
