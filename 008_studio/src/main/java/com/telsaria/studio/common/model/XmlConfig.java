/*
 * Pairs a parsed DOM document with two forms of its location, a file-system Path and a String
 * path. All three are set once by the constructor and only read afterwards.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class XmlConfig {

    private Path realPath;

    private String path;

    private Document document;

    public XmlConfig(Path realPath, String path, Document document) {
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
