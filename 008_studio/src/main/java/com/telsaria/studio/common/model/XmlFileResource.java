/*
 * Wraps a parsed XML Document together with its file-system path, its path string within a module,
 * and that module. Identity rests only on the path string and the module's name. Two resources
 * with the same path and module name compare equal whatever their documents or real paths.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

public class XmlFileResource implements DocumentSource {

    private Path realPath;

    private Module module;

    private String path;

    private Document document;

    public XmlFileResource(Path realPath, Module module, String path, Document document) {
        this.realPath = realPath;
        this.module = module;
        this.path = path;
        this.document = document;
    }

    @Override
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

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof XmlFileResource)) return false;
        XmlFileResource that = (XmlFileResource) o;
        // instanceof rather than getClass lets a subclass equal a plain instance, and a null
        // module on both sides counts as a match.
        return Objects.equals(path, that.path) && Objects.equals(moduleNameOf(this.module), moduleNameOf(that.module));
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, moduleNameOf(module));
    }

    /**
     * Reducing the module to its name keeps equality independent of Module's own equals and
     * tolerates a null module.
     */
    @Nullable
    private String moduleNameOf(@Nullable Module module) {
        return module == null ? null : module.getName();
    }
}
