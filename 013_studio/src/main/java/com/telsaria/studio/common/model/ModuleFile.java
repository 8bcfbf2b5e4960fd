/*
 * Holds one file of a module: the owning module, its filesystem path, a path string, the XML text
 * and a root MenuItem. Outside copyFrom, only the root and the XML have setters.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class ModuleFile {
    public static final String XML_KEY = "xml";

    private Module module;
    private Path realPath;
    private String path;
    private String xml;
    private MenuItem root;

    public ModuleFile() {
    }

    public ModuleFile(Module module, Path realPath, String path, String xml, MenuItem root) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
        this.root = root;
    }

    public MenuItem getRoot() {
        return root;
    }

    public void setRoot(MenuItem root) {
        this.root = root;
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

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
    /**
     * Shares the module, paths and XML string with the source, but passes the source root to the
     * MenuItem constructor, so this file ends up holding its own MenuItem object rather than the
     * source's.
     */
    public ModuleFile copyFrom(ModuleFile source){
        this.module = source.module;
        this.realPath = source.realPath;
        this.path = source.path;
        this.xml = source.xml;
        this.root = new MenuItem(source.root);
        return this;
    }
}
