/*
 * Holds a Java class name as a package part and a simple part, built from a dotted name, from a
 * slash-separated file string or from a Path. The getters rebuild the dotted full name or a
 * slash-separated resource reference, and equality and hashing use both parts.
 */
package com.telsaria.studio.backend.dbfirst;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClassName {
    private final String packageName;
    private final String simpleName;

    public static ClassName from(String packageName, String simpleName) {
        return new ClassName(packageName, simpleName);
    }

    public static ClassName from(String fullName) {
        return new ClassName(fullName);
    }

    /**
     * Turns a file string into a dotted name. Folders before the last slash become the package,
     * the text from the first dot on is cut, and the rest is lower-cased, split on '_' or '-', and
     * each piece capitalised. For example "/com/foo/my-entity_NAME.xml" gives
     * "com.foo.MyEntityName". Empty pieces from doubled separators are skipped.
     */
    public static ClassName fromFile(String file) {
        StringBuilder sb = new StringBuilder();

        int pos = file.lastIndexOf('/');
        if (pos > -1) {
            // A slash at index 0 means a root-level file, so no package is added.
            if (pos > 0)
                sb.append(file.substring(file.startsWith("/") ? 1 : 0, pos).replace('/', '.')).append('.');
            file = file.substring(pos + 1);
        }

        int dotPos = file.indexOf('.');
        if (dotPos > -1) {
            file = file.substring(0, dotPos);
        }

        String[] parts = file.toLowerCase().split("[_-]");
        for (String part : parts) {
            if (part.length() == 0)
                continue;
            sb.append(part.substring(0, 1).toUpperCase());
            if (part.length() > 1)
                sb.append(part.substring(1));
        }

        // The built string goes through the dotted-name constructor, which splits it again at the
        // last dot.
        return new ClassName(sb.toString());
    }

    /**
     * Every path element but the last joins the package with dots. The last loses the text after
     * its final dot only when that dot is not the first character, so ".hidden" stays whole.
     */
    public static ClassName fromPath(Path path) {
        StringBuilder packageName = new StringBuilder();

        int nameCount = path.getNameCount();
        for (int i = 0; i < nameCount - 1; i++) {
            if (packageName.length() > 0)
                packageName.append(".");
            packageName.append(path.getName(i));
        }
        String simpleName = path.getName(nameCount - 1).toString();
        int dot = simpleName.lastIndexOf(".");
        if (dot > 0)
            simpleName = simpleName.substring(0, dot);

        return new ClassName(packageName.toString(), simpleName);
    }

    private ClassName(String packageName, String simpleName) {
        this.packageName = packageName;
        this.simpleName = simpleName;
    }

    /**
     * With no dot the package is empty. A leading dot alone, as in ".Foo", also gives an empty
     * package, but the whole string, dot included, stays as the simple name.
     */
    private ClassName(String fullName) {
        int pos = fullName.lastIndexOf('.');
        packageName = pos < 0 ? "" : fullName.substring(0, pos);
        simpleName = pos < 1 ? fullName : fullName.substring(pos + 1);
    }

    @Nonnull
    public String getPackage() {
        return packageName;
    }

    @Nonnull
    public String getSimple() {
        return simpleName;
    }

    public String getFull() {
        return "".equals(packageName) ? simpleName : packageName + "." + simpleName;
    }

    /**
     * Package "com.foo", simple name "Bar" and extension ".xml" give "com/foo/Bar.xml". A null
     * extension adds nothing.
     */
    public String getReference(@Nullable String extension) {
        return packageName.replace('.', '/') + "/" + simpleName + (extension == null ? "" : extension);
    }

    @Override
    public String toString() {
        return getFull();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassName className = (ClassName) o;

        if (packageName != null ? !packageName.equals(className.packageName) : className.packageName != null)
            return false;
        if (simpleName != null ? !simpleName.equals(className.simpleName) : className.simpleName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (simpleName != null ? simpleName.hashCode() : 0);
        return result;
    }
}
