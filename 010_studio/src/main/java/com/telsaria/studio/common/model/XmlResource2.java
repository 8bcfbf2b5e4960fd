/*
 * Holds one XML resource: its module, real path, string path, raw XML text and the MenuItem tree
 * at its root. The string path also serves as the reference. copyFrom makes a copy with its own
 * menu tree, while module, paths and XML text are shared by reference.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

public class XmlResource2 implements Referenceable {

    public static final String XML_KEY = "xml";

    private Module module;
    private Path realPath;
    private String path;
    private String xml;
    private MenuItem root;

    public XmlResource2() {
    }

    public XmlResource2(Module module, Path realPath, String path, String xml, MenuItem root) {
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

    public XmlResource2 copyFrom(XmlResource2 xmlResource) {
        this.module = xmlResource.module;
        this.realPath = xmlResource.realPath;
        this.path = xmlResource.path;
        this.xml = xmlResource.xml;
        // Deep-copies the menu tree through the MenuItem copy constructor, so edits to this copy's
        // items do not affect the source. root must be non-null here. Returns this for chaining.
        this.root = new MenuItem(xmlResource.root);
        return this;
    }

    @Override
    public String getReference() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XmlResource2 that = (XmlResource2) o;
        // Compares every field, including the whole menu tree, which MenuItem.equals walks
        // recursively.
        return Objects.equals(module, that.module) &&
                Objects.equals(realPath, that.realPath) &&
                Objects.equals(path, that.path) &&
                Objects.equals(xml, that.xml) &&
                Objects.equals(root, that.root);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, realPath, path, xml, root);
    }
}
