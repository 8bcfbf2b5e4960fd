/*
 * Base for a listener's source description: class and package name, reference, bean name, source
 * text, module and language. Each field is volatile, so a write on one thread is seen by readers
 * on other threads. getFqn joins package and class, and that joined name alone decides the
 * ordering in compareTo.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractListener implements SourceFile, Comparable<AbstractListener> {

    public static final String CLASS_NAME = "className";
    public static final String PACKAGE_NAME = "packageName";
    public static final String BEAN_NAME = "beanName";
    public static final String FQN = "fqn";
    public static final String LANGUAGE = "language";

    protected volatile String className;
    protected volatile String packageName;
    protected volatile String reference;
    protected volatile String beanName;
    protected volatile String source;

    protected volatile Module module;
    protected volatile SourceType language;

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

    public Path getReferencePath() {
        // Needs module to be set first; with module null this throws NullPointerException.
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

    public SourceType getLanguage() {
        // An unset language reads as JAVA.
        return language != null ? language : SourceType.JAVA;
    }

    public void setLanguage(SourceType language) {
        this.language = language;
    }

    public String getFqn() {
        // Example: packageName "a.b" and className "Foo" give "a.b.Foo"; an empty or null package
        // gives just "Foo", and a null class gives null.
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className)) {
            return packageName + '.' + className;
        } else {
            return className;
        }
    }

    @Override
    public int compareTo(AbstractListener o) {
        // ObjectUtils.compare puts a null fqn before any non-null one and treats two nulls as
        // equal.
        return ObjectUtils.compare(getFqn(), o.getFqn());
    }

    @Override
    public String toString() {
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(className)) return "unnamed";
        return className;
    }
}
