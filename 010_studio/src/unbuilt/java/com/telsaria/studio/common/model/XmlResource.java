/*
 * Mutable holder for an XML resource: its owning module, real and relative paths, raw XML text and
 * a MenuItem root. copyFrom assigns each field from the other instance, so the module and root
 * objects end up shared between the two.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

public class XmlResource {

    public static final String XML_EXT = "xml";

    private AbstractModule module;
    private Path realPath;
    private String path;
    private String xml;
    /**
     * Set only through setRoot or copyFrom; both constructors leave it null.
     */
    private MenuItem root;

    public XmlResource() {
    }

    public XmlResource(AbstractModule module, Path realPath, String path, String xml) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
    }

    public AbstractModule getModule() {
        return module;
    }

    public void setModule(AbstractModule module) {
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

    public XmlResource copyFrom(XmlResource other) {
        this.module = other.module;
        this.realPath = other.realPath;
        this.path = other.path;
        this.xml = other.xml;
        this.root = other.root;
        return this;
    }
}
