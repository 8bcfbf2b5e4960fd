/*
 * Describes a service: its name and name expression, interface and bean class names with their
 * source text, the languages of interface and bean, and an attached RestService. Services sort by
 * name and expose the bean class reference through SourceFile. copyFrom copies each of the nine
 * fields from another service, giving the RestService its own new instance.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.ClassName;

import javax.annotation.Nullable;

public class Service implements Comparable<Service>, SourceFile {
    /**
     * Property keys; INTERFACE_FQN and BEAN_FQN spell the names of the two ClassName fields.
     */
    public static final String NAME = "name";
    public static final String INTERFACE_FQN = "interfaceClassName";
    public static final String INTERFACE_SOURCE = "interfaceSource";
    public static final String BEAN_FQN = "beanClassName";
    public static final String BEAN_SOURCE = "beanSource";
    public static final String LANGUAGE = "language";
    public static final String NAME_EXPRESSION = "nameExpression";

    private String name;
    private String nameExpression;
    private ClassName interfaceClassName;
    private ClassName beanClassName;
    private String interfaceSource;
    private String beanSource;

    private SourceType language;
    private SourceType beanLanguage;

    private RestService restService;

    @Override
    public int compareTo(Service o) {
        // Compares names as strings; a null name on either side throws NullPointerException.
        return name.compareTo(o.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClassName getInterfaceClassName() {
        return interfaceClassName;
    }

    public void setInterfaceClassName(ClassName interfaceClassName) {
        this.interfaceClassName = interfaceClassName;
    }

    @Nullable
    public ClassName getBeanClassName() {
        return beanClassName;
    }

    public void setBeanClassName(ClassName beanClassName) {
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

    public Service copyFrom(Service other) {
        name = other.name;
        interfaceClassName = other.interfaceClassName;
        beanClassName = other.beanClassName;
        interfaceSource = other.interfaceSource;
        beanSource = other.beanSource;
        setLanguage(other.language);
        beanLanguage = other.beanLanguage;
        // The RestService is copied into a new instance, so later edits to it do not reach other;
        // the remaining fields are assigned directly and refer to the same objects.
        restService = new RestService().copyFrom(other.getRestService());
        nameExpression = other.nameExpression;
        return this;
    }

    @Override
    public String getReference() {
        // Returns an empty string, not null, when no bean class is set.
        return beanClassName != null ? beanClassName.getReference(null) : "";
    }

    public SourceType getLanguage() {
        // An unset language reads as JAVA; beanLanguage defaults the same way, independently.
        return language == null ? SourceType.JAVA : language;
    }

    public void setLanguage(SourceType language) {
        this.language = language;
    }

    public SourceType getBeanLanguage() {
        return beanLanguage == null ? SourceType.JAVA : beanLanguage;
    }

    public void setBeanLanguage(SourceType beanLanguage) {
        this.beanLanguage = beanLanguage;
    }

    public RestService getRestService() {
        return restService;
    }

    public void setRestService(RestService restService) {
        this.restService = restService;
    }

    public String getNameExpression() {
        return nameExpression;
    }

    public void setNameExpression(String nameExpression) {
        this.nameExpression = nameExpression;
    }
}
