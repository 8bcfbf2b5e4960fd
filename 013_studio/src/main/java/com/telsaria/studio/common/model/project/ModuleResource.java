/*
 * Holds one resource file of a module: the module, its real path on disk, a path string and its
 * XML text. Only the XML text can be changed after construction.
 */
package com.telsaria.studio.common.model.project;

import java.nio.file.Path;

public class ModuleResource {
    /**
     * Extension without the leading dot.
     */
    public static final String XML_EXTENSION = "xml";

    private BaseModule module;
    private Path realPath;
    private String path;
    private String xml;

    public ModuleResource(BaseModule module, Path realPath, String path, String xml) {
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
