/*
 * Holds one module resource file: its real filesystem path, a path string, the parsed DOM document
 * and a validity flag, exposed through DocumentSource. Equality and hashing use the real path,
 * path string and flag but not the document, so two resources for the same file compare equal even
 * when parsed separately, and changing the flag changes the hash of a resource already stored in a
 * hash set.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ModuleResource implements DocumentSource {
    private Path realPath;
    private String path;

    private Document document;

    private boolean valid;

    public ModuleResource(Path realPath, String path, Document document, boolean valid) {
        this.realPath = realPath;
        this.path = path;
        this.document = document;
        this.valid = valid;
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

    @Override
    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModuleResource resource = (ModuleResource) o;

        if (valid != resource.valid) return false;
        if (path != null ? !path.equals(resource.path) : resource.path != null) return false;
        if (realPath != null ? !realPath.equals(resource.realPath) : resource.realPath != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = realPath != null ? realPath.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (valid ? 1 : 0);
        return result;
    }

    /**
     * Shows "module - file" when the real path contains "modules/<name>/src", e.g.
     * "/p/modules/core/src/views.xml" gives "core - views.xml". Without "modules", without "src",
     * or with an empty name between them it falls back to the full path.
     */
    @Override
    public String toString() {
        String fullPath = realPath.toString();
        int position = fullPath.indexOf("modules");
        int end = position + "modules".length() + 1;
        int endSrcPosition = fullPath.indexOf("src");
        if (position >= 0 && end < endSrcPosition - 1) {
            String moduleName = fullPath.substring(end, endSrcPosition - 1);
            return moduleName + " - " + realPath.getFileName();
        } else {
            return realPath.toString();
        }
    }

}
