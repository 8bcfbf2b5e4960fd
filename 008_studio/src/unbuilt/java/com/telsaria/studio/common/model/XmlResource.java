/*
 * Wraps a parsed XML Document with its file-system path, a path string and the AppModule it
 * belongs to. After construction only the path string and module can change. Equality and hash use
 * the path string and the module's name, so the document and real path do not affect identity in
 * sets or maps.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

public class XmlResource implements DocumentSource {

    private Path realPath;

    private AppModule module;

    private String path;

    private Document document;

    public XmlResource(Path realPath, AppModule module, String path, Document doc) {
        this.realPath = realPath;
        this.module = module;
        this.path = path;
        this.document = doc;
    }

    @Override
    public Path getRealPath() {
        return realPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public AppModule getModule() {
        return module;
    }

    public void setModule(AppModule module) {
        this.module = module;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets subclasses compare equal, and two resources with null modules and the
        // same path are equal.
        if (!(o instanceof XmlResource)) return false;
        XmlResource that = (XmlResource) o;
        return Objects.equals(path, that.path) && Objects.equals(moduleNameOf(this.module), moduleNameOf(that.module));
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, moduleNameOf(module));
    }

    @Nullable
    private String moduleNameOf(@Nullable AppModule module) {
        return module == null ? null : module.getName();
    }
}
