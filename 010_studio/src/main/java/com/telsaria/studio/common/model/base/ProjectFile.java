/*
 * Pairs the text of an XML document with the module it belongs to, its location on disk and a
 * separate path string. All four values are given at construction, and only the XML text can be
 * replaced afterwards.
 */
package com.telsaria.studio.common.model.base;

import java.nio.file.Path;

public class ProjectFile {

    /**
     * Extension name without a leading dot.
     */
    public static final String FILE_EXTENSION = "xml";

    private BaseModule module;
    private Path realPath;
    private String path;
    private String xml;

    public ProjectFile(BaseModule module, Path realPath, String path, String xml) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
    }

    public BaseModule getModule() {
        return module;
    }

    public Path getRealPath() {
        return realPath;
    }

    public String getPath() {
        return path;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
