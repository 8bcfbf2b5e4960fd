/*
 * Holds a class name split into package and simple name, built from a package/name pair, a dotted
 * name, a file name or a path. Every factory ends in one of the two private constructors. getFull,
 * getReference and toString rebuild text forms from the two parts, and equality compares both
 * parts.
 */
package com.telsaria.studio.common;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class to make packages and simple names from different sources
 *
 */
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
     * The file's directory path becomes the package, and the base name is camel-cased. For
     * example, "/com/foo/my-screen_edit.xml" gives "com.foo." plus MyScreenEdit, which the
     * full-name constructor then splits into com.foo and MyScreenEdit.
     */
    public static ClassName fromFile(String fileName) {
        StringBuilder sb = new StringBuilder();

        int slashIdx = fileName.lastIndexOf('/');
        if (slashIdx > -1) {
            int begin = fileName.startsWith("/") ? 1 : 0;
            if (slashIdx > 0)
                sb.append(fileName.substring(begin, slashIdx)
                        .replace('/', '.')).append('.');
            fileName = fileName.substring(slashIdx + 1);
        }

        // The cut is at the first dot, so "a.b.xml" keeps only "a".
        int dotIdx = fileName.indexOf('.');
        if (dotIdx > -1) {
            fileName = fileName.substring(0, dotIdx);
        }
        // Lower-casing happens before the split, so inner capitals are lost: "MyScreen" becomes
        // "Myscreen".
        String[] parts = fileName.toLowerCase().split("[_-]");
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }

            String first = part.substring(0, 1).toUpperCase();
            sb.append(first);
            if (part.length() > 1) {
                sb.append(part.substring(1));
            }
        }
        return new ClassName(sb.toString());
    }

    /**
     * All name elements but the last form the package, and the last loses its final extension:
     * com/foo/Bar.java gives com.foo and Bar. A name starting with a dot, such as ".cfg", keeps
     * the dot because dot must be above 0.
     */
    public static ClassName fromPath(Path path) {
        StringBuilder sb = new StringBuilder();

        int nameCount = path.getNameCount();
        for (int i = 0; i < nameCount - 1; i++) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(path.getName(i));
        }

        String name = path.getName(nameCount - 1).toString();
        int dot = name.lastIndexOf(".");
        if (dot > 0) {
            name = name.substring(0, dot);
        }

        return new ClassName(sb.toString(), name);
    }

    private ClassName(String packageName, String simpleName) {
        this.packageName = packageName;
        this.simpleName = simpleName;
    }

    /**
     * "com.foo.Bar" splits at the last dot; "Bar" gives an empty package; ".Bar" gives an empty
     * package and keeps ".Bar" as the simple name.
     */
    private ClassName(String fullName) {
        int i = fullName.lastIndexOf('.');
        this.packageName = i < 0 ? "" : fullName.substring(0, i);
        this.simpleName = i < 1 ? fullName : fullName.substring(i + 1);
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
        if ("".equals(packageName)) {
            return simpleName;
        }
        return packageName + "." + simpleName;
    }

    /**
     * With package com.foo and ".xml", this gives "com/foo/Bar.xml"; an empty package yields a
     * leading slash, as in "/Bar.xml".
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

        if (packageName != null ? !packageName.equals(className.packageName) : className.packageName != null) {
            return false;
        }
        if (simpleName != null ? !simpleName.equals(className.simpleName) : className.simpleName != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (simpleName != null ? simpleName.hashCode() : 0);
        return result;
    }
}
