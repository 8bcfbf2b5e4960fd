/*
 * Holds a parsed DOM document alongside its filesystem path and path string; all three are set
 * once in the constructor and have no setters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class XmlFile {
    private Path realPath;
    private String path;
    private Document document;

    public XmlFile(Path realPath, String path, Document document) {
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
