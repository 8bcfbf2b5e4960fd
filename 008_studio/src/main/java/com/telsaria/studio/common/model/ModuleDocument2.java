/*
 * Wraps a parsed W3C DOM document together with the file path it belongs to, a module-relative
 * path string and a validity flag. It provides the document and the real path through
 * DocumentSource. Equality and hashing use only the two paths and the flag, never the DOM content.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ModuleDocument2 implements DocumentSource {

    private Path realPath;
    private String path;
    private org.w3c.dom.Document document;
    private boolean valid;

    public ModuleDocument2(Path path, String modulePath, Document document, boolean valid) {
        this.realPath = path;
        this.path = modulePath;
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
    public org.w3c.dom.Document getDocument() {
        return document;
    }

    public void setDocument(org.w3c.dom.Document document) {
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

        ModuleDocument2 that = (ModuleDocument2) o;

        if (valid != that.valid) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (realPath != null ? !realPath.equals(that.realPath) : that.realPath != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = realPath != null ? realPath.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (valid ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds a short label from the module folder name and the file name. Example: for
        // /ws/modules/core/src/screen.xml, start is the index of "modules" plus 8 (its 7 letters
        // and one separator), and end is the character just before "src", giving "core -
        // screen.xml".
        String pathString = realPath.toString();
        int start = pathString.contains("modules") ? pathString.indexOf("modules") + 8 : Integer.MAX_VALUE;
        int end = pathString.indexOf("src") - 1;
        // If "modules" is absent, start stays at Integer.MAX_VALUE; if "src" is absent, end is -2.
        // In either case, or when "src" comes before "modules", the full path is returned.
        if (start < end) {
            String substring = pathString.substring(start, end);
            return substring + " - " + realPath.getFileName();
        } else {
            return realPath.toString();
        }
    }
}
