/*
 * Describes one service by name: its interface and bean class names, their source texts, its
 * source language and an attached REST service definition. Instances sort by name, and
 * getReference gives the bean class's relative path for Referenceable users.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.TypeName;

import javax.annotation.Nullable;

public class ServiceDescriptor implements Referenceable, Comparable {
    public static final String NAME_ATTR = "name";
    public static final String INTERFACE_CLASS_NAME_ATTR = "interfaceClassName";
    public static final String INTERFACE_SOURCE_ATTR = "interfaceSource";
    public static final String BEAN_CLASS_NAME_ATTR = "beanClassName";
    public static final String BEAN_SOURCE_ATTR = "beanSource";
    public static final String LANGUAGE_ATTR = "language";

    private String name;
    private TypeName interfaceClassName;
    private TypeName beanClassName;
    private String interfaceSource;
    private String beanSource;
    private SourceLanguage language;
    private ServiceDef restService;

    public int compareByName(ServiceDescriptor other) {
        // Uses plain String order, so case matters: "Zeta" sorts before "alpha".
        return name.compareTo(other.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeName getInterfaceClassName() {
        return interfaceClassName;
    }

    public void setInterfaceClassName(TypeName interfaceClassName) {
        this.interfaceClassName = interfaceClassName;
    }

    @Nullable
    public TypeName getBeanClassName() {
        return beanClassName;
    }

    public void setBeanClassName(TypeName beanClassName) {
        this.beanClassName = beanClassName;
    }

    public String getInterfaceSource() {
        return interfaceSource;
    }

    public void setInterfaceSource(String interfaceSource) {
        this.interfaceSource = interfaceSource;
    }

    @Nullable
    public String getBeanSource() {
        return beanSource;
    }

    public void setBeanSource(String beanSource) {
        this.beanSource = beanSource;
    }

    public ServiceDescriptor copyFrom(ServiceDescriptor source) {
        // The TypeName objects below are the same instances as in source.
        name = source.name;
        interfaceClassName = source.interfaceClassName;
        beanClassName = source.beanClassName;
        interfaceSource = source.interfaceSource;
        beanSource = source.beanSource;
        // Reads the raw field, so an unset language stays unset and getLanguage keeps defaulting
        // it to JAVA.
        setLanguage(source.language);
        // Creates a new ServiceDef, passes source's definition to its copyFrom, and stores
        // whatever that call returns as restService.
        restService = new ServiceDef().copyFrom(source.getRestService());
        return this;
    }

    @Override
    public String getReference() {
        // With no bean class the reference is the empty string; a null extension is passed to
        // toRelativePath.
        return beanClassName != null ?
                beanClassName.toRelativePath(null) : "";
    }

    public SourceLanguage getLanguage() {
        // An unset language reads as JAVA.
        return language == null ? SourceLanguage.JAVA : language;
    }

    public void setLanguage(SourceLanguage language) {
        this.language = language;
    }

    public ServiceDef getRestService() {
        return restService;
    }

    public void setRestService(ServiceDef restService) {
        this.restService = restService;
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((ServiceDescriptor) o);
    }
}
