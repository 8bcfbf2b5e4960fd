/*
 * Holds one module's REST services config file: disk location, owning module, display path and the
 * parsed DOM, which setDocument can replace. Equality rests on the path and the module's name, so
 * distinct Module objects with one name still match.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

/**
 * REST services config file (rest-services.xml) of a module, kept with its parsed DOM.
 */
public class RestServiceConfig implements CubaConfig {

    private Path realPath;
    private Module module;
    private String path;
    private Document document;

    public RestServiceConfig(Path realPath, Module module, String path, Document document) {
        this.realPath = realPath;
        this.module = module;
        this.path = path;
        this.document = document;
    }

    @Override
    public Path getRealPath() {
        return realPath;
    }

    public String getPath() {
        return path;
    }

    /**
     * Changing the path changes equals and hashCode, so an instance already stored in a hash-based
     * collection stays filed under its old hash.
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
     * Replacing the DOM leaves equality and hash unchanged, since neither reads the document.
     */
    public void setDocument(Document document) {
        this.document = document;
    }

    @Override
    public String toString() {
        return path;
    }

    /**
     * Equality uses the path and the module name only; realPath and the document are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RestServiceConfig)) return false;
        RestServiceConfig that = (RestServiceConfig) o;
        return Objects.equals(path, that.path) &&
                Objects.equals(moduleName(module), moduleName(that.module));
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, moduleName(module));
    }

    @Nullable
    private String moduleName(@Nullable Module module) {
        // Mapping a null module to a null name lets configs without a module compare by path
        // alone.
        return module == null ? null : module.getName();
    }
}
