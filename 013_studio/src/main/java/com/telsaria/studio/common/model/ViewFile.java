/*
 * Pairs a view file's filesystem path with its string path, its parsed DOM document and a validity
 * flag. Equality and hashing use the two paths and the flag but not the document. toString
 * shortens the path to a module name plus file name when it can.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class ViewFile {
    private Path realPath;
    private String path;
    private Document document;
    private boolean valid;

    public ViewFile(Path realPath, String path, Document document, boolean valid) {
        this.realPath = realPath;
        this.path = path;
        this.document = document;
        this.valid = valid;
    }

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

    /**
     * The DOM document is left out, so two files with the same paths and flag are equal even if
     * their parsed content differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewFile viewFile = (ViewFile) o;

        if (valid != viewFile.valid) return false;
        if (path != null ? !path.equals(viewFile.path) : viewFile.path != null) return false;
        if (realPath != null ? !realPath.equals(viewFile.realPath) : viewFile.realPath != null) return false;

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
        String realPathString = realPath.toString();
        // For "/p/modules/core/src/v.xml", "modules" starts at index 3, and adding 8 skips
        // "modules/" to reach index 11. "src" sits at index 16, so end is 15, the module name is
        // "core", and the result is "core - v.xml".
        int start = realPathString.contains("modules") ? realPathString.indexOf("modules") + 8 : Integer.MAX_VALUE;
        int end = realPathString.indexOf("src") - 1;
        // Without "modules", start is Integer.MAX_VALUE; without "src", end is -2. Either case, or
        // a first "src" that comes before the module name, falls back to the full path.
        if (start < end) {
            String moduleName = realPathString.substring(start, end);
            return moduleName + " - " + realPath.getFileName();
        } else {
            return realPath.toString();
        }
    }
}
