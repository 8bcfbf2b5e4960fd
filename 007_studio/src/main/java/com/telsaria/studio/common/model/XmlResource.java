/*
 * Holds an XML document's text alongside the menu tree for it, its module and two paths, and
 * exposes the path string as its reference. copyFrom turns an existing instance into a copy of
 * another whose menu tree is rebuilt node by node, so edits to the copy's tree stay out of the
 * source.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

public class XmlResource implements Referenceable {
    public static final String XML_TYPE = "xml";

    private Module module;
    private Path realPath;
    private String path;
    private String xml;
    private MenuItem root;

    public XmlResource() {
    }

    public XmlResource(Module module, Path realPath, String path, String xml, MenuItem root) {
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
     * Module, paths and XML string are shared by reference, while root goes through the MenuItem
     * copy constructor, which rebuilds submenus recursively. It returns this, so it can be chained
     * after new XmlResource().
     */
    public XmlResource copyFrom(XmlResource source) {
        this.module = source.module;
        this.realPath = source.realPath;
        this.path = source.path;
        this.xml = source.xml;
        this.root = new MenuItem(source.root);
        return this;
    }

    @Override
    public String getReference() {
        return path;
    }

    /**
     * Equality covers every field including the whole menu tree, so two resources with the same
     * path but edited menus are unequal. hashCode hashes the same five fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XmlResource that = (XmlResource) o;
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
