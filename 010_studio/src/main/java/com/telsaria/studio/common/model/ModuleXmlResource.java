/*
 * Couples a parsed XML document with its module-relative path, real file path and owning module,
 * and offers setters for all four. equals and hashCode look only at the relative path and the
 * module's name. Two resources that differ only in real path or document are therefore equal, and
 * a null module compares as a null name.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

public class ModuleXmlResource implements DocumentSource {

    private Path realPath;
    private Module module;
    private String path;
    private Document document;

    public ModuleXmlResource(Path realPath, Module module, String path, Document document) {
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

    /**
     * The path and module feed hashCode, so change them only while the instance is not a key in a
     * hash-based collection.
     */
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

    /**
     * Replacing the document or the real path leaves equality and the hash unchanged.
     */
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
        if (!(o instanceof ModuleXmlResource)) return false;
        ModuleXmlResource that = (ModuleXmlResource) o;
        return Objects.equals(path, that.path) &&
                Objects.equals(moduleName(module), moduleName(that.module));
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, moduleName(module));
    }

    @Nullable
    private String moduleName(@Nullable Module module) {
        return module == null ? null : module.getName();
    }
}
