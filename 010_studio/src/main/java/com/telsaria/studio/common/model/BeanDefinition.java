/*
 * Holds the editable description of a bean: its name or name expression, the interface and
 * implementation class names with their source text, the language of each, and an attached REST
 * service. Instances sort by name through compareTo. copyFrom fills one definition from another,
 * sharing the class-name objects but building a separate RestService copy. Both language getters
 * fall back to Java when nothing is set, so callers never see a null language.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.ClassName;

import javax.annotation.Nullable;

public class BeanDefinition implements Referenceable, Comparable {

    public static final String NAME_KEY = "name";
    public static final String INTERFACE_CLASS_KEY = "interfaceClassName";
    public static final String INTERFACE_SOURCE_KEY = "interfaceSource";
    public static final String BEAN_CLASS_KEY = "beanClassName";
    public static final String BEAN_SOURCE_KEY = "beanSource";
    public static final String LANGUAGE_KEY = "language";
    public static final String NAME_EXPRESSION_KEY = "nameExpression";

    private String name;
    private String nameExpression;
    private ClassName interfaceClassName;
    private ClassName beanClassName;
    private String interfaceSource;
    private String beanSource;
    private Language language;
    private Language beanLanguage;
    private RestService restService;

    /**
     * Uses plain String comparison, so the ordering is case-sensitive. Both names must be
     * non-null, otherwise a NullPointerException is thrown.
     */
    public int compareByName(BeanDefinition e) {
        return name.compareTo(e.name);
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

    /**
     * The source must carry a RestService, because its copy is built by reading it. The REST
     * methods and their parameters are duplicated, while the ClassName objects are shared with the
     * source.
     */
    public BeanDefinition copyFrom(BeanDefinition e) {
        this.name = e.name;
        this.interfaceClassName = e.interfaceClassName;
        this.beanClassName = e.beanClassName;
        this.interfaceSource = e.interfaceSource;
        this.beanSource = e.beanSource;
        // Copies the raw field, so an unset language stays unset here and still reads as Java
        // through getLanguage.
        setLanguage(e.language);
        this.beanLanguage = e.beanLanguage;
        this.restService = new RestService().copyFrom(e.getRestService());
        this.nameExpression = e.nameExpression;
        return this;
    }

    @Override
    public String getReference() {
        // Delegates to the bean class name; a definition without one yields an empty string rather
        // than null.
        return (beanClassName != null) ? beanClassName.getReference(null) : "";
    }

    public Language getLanguage() {
        return language == null ? Language.JAVA : language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getBeanLanguage() {
        return beanLanguage == null ? Language.JAVA : beanLanguage;
    }

    public void setBeanLanguage(Language beanLanguage) {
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

    /**
     * Throws ClassCastException when compared with anything other than a BeanDefinition.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((BeanDefinition) o);
    }

}
