/*
 * Mutable model of a Java class: its name and package, an optional DataType, named values,
 * attributes, methods, implemented interfaces, source text and a reference. getFqn joins package
 * and class names, and compareTo orders models by that name. The copy constructor and copyFrom
 * both build fresh lists for values, attributes and methods, so adding to a copy leaves the
 * original's lists unchanged. Equality looks only at class name, type, values and package name.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.ObjectUtils;

public class JavaClassModel implements ElementType {

    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String TYPE = "type";
    public static final String VALUES = "values";
    public static final String ATTRIBUTES = "attributes";
    public static final String FQN = "fqn";

    protected String className;

    protected DataType type;

    protected List<NameValuePair> values;

    protected String packageName;

    protected String reference;

    protected String source;

    protected List<MethodInfo> methods;

    protected List<Attribute> attributes;

    /**
     * Starts true, and both copy paths carry it over.
     */
    protected boolean editingSupport = true;

    private List<String> interfaces;

    /**
     * Overwrites this model's fields with another's and returns this. Values, attributes and
     * methods go into new ArrayLists, while the interfaces list is taken as the same instance. A
     * null list in another throws NullPointerException from the ArrayList constructor.
     */
    public JavaClassModel copyFrom(JavaClassModel another) {
        setPackageName(another.getPackageName());
        setClassName(another.getClassName());
        setType(another.getType());
        setValues(new ArrayList<>(another.getValues()));
        setSource(another.getSource());
        setAttributes(new ArrayList<>(another.getAttributes()));
        setMethods(new ArrayList<>(another.getMethods()));
        setReference(another.getReference());
        setImplementz(another.getImplementz());
        setEditingSupport(another.isEditingSupport());
        return this;
    }

    /**
     * ObjectUtils.compare puts a null name before any non-null one, so models without a class name
     * sort first; another must not be null.
     */
    public int compareByFqn(TypeInfo another) {
        return ObjectUtils.compare(this.getFqn(), another.getFqn());
    }

    /**
     * Starts every list empty, so the find methods and copies can iterate without null checks.
     */
    public JavaClassModel() {
        values = new ArrayList<>();
        attributes = new ArrayList<>();
        methods = new ArrayList<>();
        interfaces = new ArrayList<>();
    }

    /**
     * Copy constructor that builds fresh lists for values, attributes, methods and interfaces, so
     * the copy's lists can change on their own; the elements in them are still shared.
     */
    public JavaClassModel(JavaClassModel care) {
        className = care.className;
        type = care.type;
        values = new ArrayList<>(care.values);
        packageName = care.packageName;
        reference = care.reference;
        source = care.source;
        attributes = new ArrayList<>(care.attributes);
        methods = new ArrayList<>(care.methods);
        interfaces = new ArrayList<>(care.interfaces);
        editingSupport = care.editingSupport;
    }

    public void setImplementz(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public List<String> getImplementz() {
        return interfaces;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<MethodInfo> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodInfo> methods) {
        this.methods = methods;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getLabel() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public List<NameValuePair> getValues() {
        return values;
    }

    /**
     * Scans in order and returns the first pair whose name matches, or null if none does. name
     * must not be null, since equals is called on it.
     */
    public NameValuePair findValue(String name) {
        for (NameValuePair nameValuePair : values) {
            if (name.equals(nameValuePair.getName())) return nameValuePair;
        }
        return null;
    }

    public void setValues(List<NameValuePair> values) {
        this.values = values;
    }

    public boolean isEditingSupport() {
        return editingSupport;
    }

    public void setEditingSupport(boolean editingSupport) {
        this.editingSupport = editingSupport;
    }

    /**
     * Adds the dot only when both parts are non-empty. For example, package "a.b" with class "C"
     * gives "a.b.C", while an empty or null package gives just "C".
     */
    @Override
    public String getFqn() {
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className))
            return packageName + '.' + className;
        else return className;
    }

    /**
     * Uses instanceof, so a subclass instance can equal this model when these four fields match;
     * methods, attributes, source and reference are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JavaClassModel)) {
            return false;
        }
        JavaClassModel that = (JavaClassModel) o;
        return Objects.equals(className, that.className) &&
                type == that.type &&
                Objects.equals(values, that.values) &&
                Objects.equals(packageName, that.packageName);
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(className, type, values, packageName);
    }

    @Override
    public String toString() {
        return packageName + '.' + className;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String getReference() {
        return reference;
    }

    /**
     * Returns the first method with this name, so among overloads only the earliest in the list is
     * found; returns null when none match.
     */
    public MethodInfo findMethod(String name) {
        for (MethodInfo methodInfo : methods) {
            if (name.equals(methodInfo.getName())) return methodInfo;
        }
        return null;
    }

    @Override
    public int compareTo(TypeInfo o) {
        return this.compareByFqn(o);
    }
}
