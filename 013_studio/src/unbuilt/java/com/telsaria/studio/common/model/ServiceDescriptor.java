/*
 * Describes a service by name, interface and bean class names, their source texts and a language.
 * Instances sort by name through compareTo, and getReference derives a resource path from the
 * interface class name.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.QualifiedName;

import javax.annotation.Nullable;

public class ServiceDescriptor implements Referable, Comparable {
    public static final String NAME_KEY = "name";
    public static final String INTERFACE_CLASS_NAME_KEY = "interfaceClassName";
    public static final String INTERFACE_SOURCE_KEY = "interfaceSource";
    public static final String BEAN_CLASS_NAME_KEY = "beanClassName";
    public static final String BEAN_SOURCE_KEY = "beanSource";
    public static final String LANGUAGE_KEY = "language";
    
    private String name;
    private QualifiedName interfaceClassName;
    private QualifiedName beanClassName;
    private String interfaceSource;
    private String beanSource;
    private Language language;

    public int compareByName(ServiceDescriptor another){
        // Plain string ordering of names; a null name on this descriptor throws
        // NullPointerException, and so does a null name on the other one.
        return this.name.compareTo(another.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QualifiedName getInterfaceClassName() {
        return interfaceClassName;
    }

    public void setInterfaceClassName(QualifiedName interfaceClassName) {
        this.interfaceClassName = interfaceClassName;
    }

    @Nullable
    public QualifiedName getBeanClassName() {
        return beanClassName;
    }

    public void setBeanClassName(QualifiedName beanClassName) {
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
    public ServiceDescriptor copyFrom(ServiceDescriptor descriptor){
        // Copies fields directly, so both descriptors share the same QualifiedName objects. The
        // language goes through setLanguage with the raw field, so an unset language stays unset
        // and still reads as JAVA.
        name = descriptor.name;
        interfaceClassName = descriptor.interfaceClassName;
        beanClassName = descriptor.beanClassName;
        interfaceSource = descriptor.interfaceSource;
        beanSource = descriptor.beanSource;
        setLanguage(descriptor.language);
        return this;
    }

    @Override
    public String getReference() {
        // Without an interface class name the reference is the empty string; otherwise it comes
        // from toResourcePath called with null.
        return interfaceClassName != null ? interfaceClassName.toResourcePath(null) : "";
    }

    public Language getLanguage() {
        // An unset language reads as JAVA, so this getter never returns null.
        return language == null ? Language.JAVA : language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing with anything but a ServiceDescriptor throws
        // ClassCastException.
        return compareByName((ServiceDescriptor) o);
    }
}
