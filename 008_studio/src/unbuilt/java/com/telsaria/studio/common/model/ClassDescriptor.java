/*
 * Base for descriptions of source classes: class and package name, bean name, source text, owning
 * module and language, with a reference resolved to a source path through the module. The fully
 * qualified name is derived from package and class name and also drives the natural ordering, so
 * sorted descriptors come out by FQN. The fields are volatile, so values set on one thread are
 * visible to other threads.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ClassDescriptor implements Referenceable, Comparable {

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

    protected volatile AppModule module;

    protected volatile SourceLanguage language;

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
     * module must be set first, or this throws a NullPointerException; the reference is passed to
     * the module unchanged.
     */
    public Path getReferencePath() {
        return module.resolveSrcPath(reference);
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

    public AppModule getModule() {
        return module;
    }

    public void setModule(AppModule module) {
        this.module = module;
    }

    public SourceLanguage getLanguage() {
        // A null language reads as JAVA, so callers never get null here.
        return language != null ? language : SourceLanguage.JAVA;
    }

    public void setLanguage(SourceLanguage language) {
        this.language = language;
    }

    public String getFqn() {
        // Package com.acme with class Foo gives com.acme.Foo. An empty or null package or class
        // name yields className alone, which may be null.
        return !Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className) ?
                packageName + "." + className :
                className;
    }

    public int compareFqn(ClassDescriptor o) {
        // ObjectUtils.compare sorts a null FQN before any non-null one instead of throwing.
        return ObjectUtils.compare(getFqn(), o.getFqn());
    }

    @Override
    public String toString() {
        if (StringUtils.isBlank(className))
            return "unnamed";

        return className;
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not a ClassDescriptor throws ClassCastException, because the raw
        // Comparable lets any object in.
        return compareFqn((ClassDescriptor) o);
    }
}
