/*
 * Links an XML text to the AppModule, the filesystem Path and the string path it came from,
 * together with the MenuItem tree parsed from it. It serves as a Referenceable whose reference is
 * the string path. copyFrom gives an independent copy of the menu tree while sharing the other
 * values. Equality covers all five fields, including the whole tree.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

public class XmlResource2 implements Referenceable {
    public static final String XML = "xml";

    private AppModule module;
    private Path realPath;
    private String path;
    private String xml;
    /**
     * Root of the menu tree. Both copyFrom and equals walk the tree through MenuItem.
     */
    private MenuItem root;

    public XmlResource2() {
    }

    public XmlResource2(AppModule module, Path realPath, String path, String xml, MenuItem root) {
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

    public AppModule getModule() {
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
     * source.root must be non-null, because MenuItem(MenuItem) reads from it at once. The tree is
     * rebuilt, so editing the copy's menu leaves the source untouched, while the module and Path
     * objects are shared. Returns this so calls can be chained.
     */
    public XmlResource2 copyFrom(XmlResource2 source) {
        module = source.module;
        realPath = source.realPath;
        path = source.path;
        xml = source.xml;
        root = new MenuItem(source.root);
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
        // Comparing root runs MenuItem.equals, which descends through every submenu.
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
