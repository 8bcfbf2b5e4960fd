/*
 * Pairs a parsed DOM document with the file it came from, a display path string and a validity
 * flag. Equality and hashing use realPath, path and valid but never the document, so two sources
 * read from one file match even when their parsed trees differ. toString shortens the file path to
 * a module name plus file name when the path has the expected layout.
 */
package com.telsaria.studio.common.model;

import java.nio.file.Path;

import org.w3c.dom.Document;

public class XmlSource {
    private Path realPath;
    private String path;
    private Document document;
    private boolean valid;

    public XmlSource(Path realPath, String path, Document document, boolean valid) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XmlSource xmlSource = (XmlSource) o;

        if (valid != xmlSource.valid) return false;
        if (path != null ? !path.equals(xmlSource.path) : xmlSource.path != null) return false;
        if (realPath != null ? !realPath.equals(xmlSource.realPath) : xmlSource.realPath != null) return false;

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
        String pathString = realPath.toString();
        // The module name starts just past "modules/", at the index of "modules" plus its length
        // plus one for the separator; without "modules" the start is Integer.MAX_VALUE, so the
        // check below fails.
        int moduleNameBeginning = pathString.contains("modules") ? pathString.indexOf("modules") + "modules".length() + 1 : Integer.MAX_VALUE;
        // The end is the character before the first "src"; if "src" is absent, indexOf gives -1
        // and this becomes -2.
        int moduleNameEnd = pathString.indexOf("src") - 1;
        // Example: for /p/modules/core/src/a.xml the start is 11 and the end 15, giving "core -
        // a.xml"; any other layout prints the full path.
        if (moduleNameBeginning < moduleNameEnd) {
            String moduleName = pathString.substring(moduleNameBeginning, moduleNameEnd);
            return moduleName + " - " + realPath.getFileName();
        } else {
            return realPath.toString();
        }
    }
}
