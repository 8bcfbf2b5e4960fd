/*
 * Base type for code elements identified by class name and package, carrying a bean name, source
 * text, owning module, reference and language. It derives a fully qualified name from package and
 * class and uses that name for ordering. Every field is volatile, so each single read or write is
 * visible across threads, but updates to several fields are not atomic together.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class SourceElement implements Referenceable, Comparable {

    public static final String CLASS_NAME_KEY = "className";
    public static final String PACKAGE_NAME_KEY = "packageName";
    public static final String BEAN_NAME_KEY = "beanName";
    public static final String FQN_KEY = "fqn";
    public static final String LANGUAGE_KEY = "language";

    protected volatile String className;
    protected volatile String packageName;
    protected volatile String reference;
    protected volatile String beanName;
    protected volatile String source;
    protected volatile Module module;
    protected volatile Language language;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Resolves the reference through the owning module, so a module must be set before this is
     * called.
     */
    public Path getReferencePath() {
        return module.getReferencePath(reference);
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Language getLanguage() {
        // An unset language reads as JAVA, and setLanguage(null) returns to that default.
        return language != null ? language : Language.JAVA;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getFqn() {
        // If the package or class name is null or empty, only the class name is returned. For
        // example, "com.acme" with "Foo" gives "com.acme.Foo", no package gives "Foo", and no
        // class name gives null.
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className)) {
            return className;
        }
        return packageName + "." + className;
    }

    public int compareByFqn(SourceElement obj) {
        // ObjectUtils.compare places a null FQN before any non-null one.
        return ObjectUtils.compare(getFqn(), obj.getFqn());
    }

    @Override
    public String toString() {
        if (StringUtils.isBlank(className)) {
            return "unnamed";
        } else {
            return className;
        }
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for anything that is not a SourceElement.
        SourceElement sourceElement = (SourceElement) o;
        return compareByFqn(sourceElement);
    }
}
