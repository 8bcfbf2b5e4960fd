/*
 * Holds one source file belonging to an AppModule: its file-system Path, a path string, its XML
 * text and a root MenuItem. copyFrom reuses an existing object for another file's data.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class SourceFile {

    public static final String XML_EXTENSION = "xml";

    private AppModule module;
    private Path realPath;
    private String path;
    private String xml;
    private MenuItem root;

    public SourceFile() {
    }

    /**
     * This constructor leaves root null, so callers must set it with setRoot.
     */
    public SourceFile(AppModule module, Path realPath, String path, String xml) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
    }

    public AppModule getModule() {
        return module;
    }

    public void setModule(AppModule module) {
        this.module = module;
    }

    public Path getRealPath() {
        return realPath;
    }

    public void setRealPath(Path realPath) {
        this.realPath = realPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public MenuItem getRoot() {
        return root;
    }

    public void setRoot(MenuItem root) {
        this.root = root;
    }

    /**
     * A shallow copy: module, realPath and root become the same objects as in the source. It
     * returns this for chaining.
     */
    public SourceFile copyFrom(SourceFile source) {
        module = source.module;
        realPath = source.realPath;
        path = source.path;
        xml = source.xml;
        root = source.root;
        return this;
    }
}
