/*
 * Holds a resource file found in a module: its Module, filesystem path, string path, XML text and
 * an optional MenuItem root that is set separately. copyFrom turns one instance into a copy of
 * another.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class ModuleResource {
    public static final String XML_EXTENSION = "xml";

    private Module module;
    private Path realPath;
    private String path;
    private String xml;
    private MenuItem root;

    public ModuleResource() {
    }

    /**
     * Leaves root null, since root is set only through setRoot or copyFrom.
     */
    public ModuleResource(Module module, Path realPath, String path, String xml) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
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
     * Assigns all five fields by reference, so the module, path and root objects are shared with
     * otherResource rather than duplicated. Returns this for chaining.
     */
    public ModuleResource copyFrom(ModuleResource otherResource) {
        this.module = otherResource.module;
        this.realPath = otherResource.realPath;
        this.path = otherResource.path;
        this.xml = otherResource.xml;
        this.root = otherResource.root;
        return this;
    }
}
