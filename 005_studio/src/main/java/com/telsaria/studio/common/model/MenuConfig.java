/*
 * Ties one menu configuration source to its module, its real file path, a path string, the raw XML
 * text and the parsed root menu item. copyFrom copies the module, paths and XML as given but
 * rebuilds the menu tree, so the copy's items can be edited without touching the source. Equality
 * and hashing cover all five fields, including the whole item tree.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

public class MenuConfig implements SourceFile {

    public static final String XML = "xml";

    private Module module;
    private Path realPath;
    private String path;
    private String xml;
    private MenuItem root;

    public MenuConfig() {

    }

    public MenuConfig(Module module, Path realPath, String path, String xml, MenuItem root) {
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
     * other.root must not be null, because the MenuItem copy constructor reads its fields; the new
     * tree's root has no parent.
     */
    public MenuConfig copyFrom(MenuConfig other) {
        this.module = other.module;
        this.realPath = other.realPath;
        this.path = other.path;
        this.xml = other.xml;
        this.root = new MenuItem(other.root);
        return this;
    }

    /**
     * The reference is the path string, not realPath.
     */
    @Override
    public String getReference() {
        return path;
    }

    /**
     * Comparing root goes through MenuItem.equals, which compares the submenu lists, so the whole
     * tree must match for two configs to be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuConfig that = (MenuConfig) o;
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
