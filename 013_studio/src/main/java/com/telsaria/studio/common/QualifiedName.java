/*
 * Represents a Java-style name split into a package part and a simple name. It can be built from a
 * dotted string, a slash-separated file path or a Path. The factories normalise their input
 * differently, and the file-path factory also turns a hyphen or underscore separated file name
 * into a capitalised simple name. All of them end in the same two fields. Once built, the value is
 * immutable; getQualifiedName, toString and toResourcePath render it, and equals and hashCode
 * compare both parts, so instances can serve as map keys.
 */
package com.telsaria.studio.common;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class QualifiedName {

    private final String packageName;
    private final String simpleName;

    public static QualifiedName of(String packageName, String name) {
        return new QualifiedName(packageName, name);
    }

    public static QualifiedName ofQualified(String qualifiedName) {
        return new QualifiedName(qualifiedName);
    }

    /**
     * Everything before the last slash becomes the package, with one leading slash dropped and the
     * other slashes turned into dots. The file name is cut at its first dot, lowercased and split
     * on '_' and '-', and each non-empty word is capitalised. For example
     * "/com/example/my-screen.xml" gives package "com.example" and simple name "MyScreen". Letters
     * after a word's first stay lowercase, so "myScreen.xml" gives "Myscreen".
     */
    public static QualifiedName fromFilePath(String filePath) {
        StringBuilder sb = new StringBuilder();

        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash > -1) {
            int package_begin =  filePath.startsWith("/")?1:0;
            sb.append(filePath.substring(package_begin, lastSlash).replace('/', '.'))
               .append('.');
            filePath = filePath.substring(lastSlash+1);
        }

        // Cutting at the first dot drops compound extensions too, so "a.b.xml" keeps only "a".
        int firstDot = filePath.indexOf('.');
        if (firstDot > -1) {
            filePath = filePath.substring(0, firstDot);
        }
        String[] words = filePath.toLowerCase().split("[_-]");
        for (String word : words) {
            if(word.length() == 0) continue;
            sb.append(word.substring(0, 1).toUpperCase());
            if(word.length() > 1) {
                sb.append(word.substring(1));
            }
        }

        return new QualifiedName(sb.toString());
    }

    /**
     * Every name element except the last is joined with dots as the package, and the last loses
     * the text after its final dot. For "com/example/Foo.java" this gives "com.example" and "Foo".
     * A root component is not a name element, so an absolute path gives the same result.
     */
    public static QualifiedName fromPath(Path path) {
        StringBuilder sb = new StringBuilder();
        int n = path.getNameCount();
        for (int i = 0; i < n - 1; i++) {
            if (sb.length() > 0) sb.append(".");
            sb.append(path.getName(i));
        }
        String filename = path.getName(n - 1).toString();
        int lastIndex = filename.lastIndexOf(".");
        // Requiring an index above zero keeps names that start with a dot, such as ".gitignore",
        // whole.
        if (lastIndex>0) filename = filename.substring(0, lastIndex);
        return new QualifiedName(sb.toString(), filename);
    }

    private QualifiedName(String packageName, String simpleName) {
        this.packageName = packageName;
        this.simpleName = simpleName;
    }

    /**
     * Splits at the last dot: "com.example.Foo" gives "com.example" and "Foo", and a name without
     * a dot gets an empty package.
     */
    private QualifiedName(String qualifiedName) {
        int i = qualifiedName.lastIndexOf('.');
        packageName = i < 0 ? "" : qualifiedName.substring(0, i);
        simpleName = i < 1 ? qualifiedName : qualifiedName.substring(i + 1);
    }


    @Nonnull
    public String getPackageName() {
        return packageName;
    }

    @Nonnull
    public String getSimpleName() {
        return simpleName;
    }

    public String getQualifiedName() {
        // An empty package yields the bare simple name, with no leading dot.
        return "".equals(packageName) ? simpleName : packageName + "." + simpleName;
    }

    /**
     * The extension is appended verbatim, so it must include its dot: package "com.example", name
     * "Foo" and ".xml" give "com/example/Foo.xml".
     */
    public String toResourcePath(@Nullable String extension) {
        return packageName.replace('.', '/') + "/" + simpleName + (extension == null ? "" : extension);
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QualifiedName that = (QualifiedName) o;

        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (simpleName != null ? !simpleName.equals(that.simpleName) : that.simpleName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (simpleName != null ? simpleName.hashCode() : 0);
        return result;
    }

}
