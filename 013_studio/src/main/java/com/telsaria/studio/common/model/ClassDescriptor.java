/*
 * Describes a class by package, simple name, value type, name/value pairs, attributes, methods,
 * implemented names, source and reference, plus an editing flag. getFqn builds the qualified name
 * that compareTo orders by, while equals and hashCode look only at class name, type and values.
 * The copy constructor and copyFrom both take fresh values, attributes and methods lists. Adding
 * or removing entries on a copy therefore leaves the source's lists alone, though the elements
 * themselves are shared.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class ClassDescriptor implements Referable, ClassIdentity, Comparable {
    /**
     * Each key's text matches the property it names, e.g. FQN is "fqn" as in getFqn.
     */
    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String TYPE = "type";
    public static final String VALUES = "values";
    public static final String ATTRIBUTES = "attributes";
    public static final String FQN = "fqn";

    protected String className;
    protected ValueType type;
    protected List<NameValuePair> values;
    protected String packageName;
    protected String reference;
    protected String source;

    protected List<MethodInfo> methods;
    protected List<Property> attributes;

    protected boolean editingSupport = true;

    /**
     * Goes through the setters, so any subclass overrides of them run. Unlike the copy
     * constructor, it hands over the implementz list itself, so both objects share that list
     * afterwards.
     */
    public ClassDescriptor copyFrom(ClassDescriptor another) {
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
     * ObjectUtils.compare puts a null fqn before any non-null one and treats two nulls as equal.
     */
    public int compareByFqn(ClassIdentity another) {
        return ObjectUtils.compare(this.getFqn(), another.getFqn());
    }


    private List<String> implementz;

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing with an object that is not a ClassIdentity throws
        // ClassCastException.
        return compareByFqn((ClassIdentity) o);
    }

    /**
     * Lists start empty so findValue and findMethod can iterate without null checks; the scalar
     * fields stay null.
     */
    public ClassDescriptor() {
        values = new ArrayList<>();
        attributes = new ArrayList<>();
        methods = new ArrayList<>();
        implementz = new ArrayList<>();
    }

    public ClassDescriptor(ClassDescriptor another) {
        packageName = another.packageName;
        type = another.type;
        values = new ArrayList<>(another.values);
        className = another.className;
        reference = another.reference;
        source = another.source;
        attributes = new ArrayList<>(another.attributes);
        methods = new ArrayList<>(another.methods);
        implementz = new ArrayList<>(another.implementz);
        editingSupport = another.editingSupport;
    }

    public void setImplementz(List<String> implementz) {
        this.implementz = implementz;
    }

    public List<String> getImplementz() {
        return implementz;
    }

    public List<Property> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Property> attributes) {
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

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public List<NameValuePair> getValues() {
        return values;
    }

    /**
     * Returns the first pair whose name matches exactly, else null; name must be non-null because
     * it is the receiver of equals.
     */
    public NameValuePair findValue(String name) {
        for (NameValuePair value : values)
            if (name.equals(value.getName()))
                return value;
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

    @Override
    public String getFqn() {
        // Joins with a dot only when both parts are non-empty: package "com.acme" and class
        // "Order" give "com.acme.Order", while an empty or null package yields just "Order".
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className)) {
            return packageName + '.' + className;
        } else
            return className;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassDescriptor that = (ClassDescriptor) o;

        // Package, reference, source, attributes and methods take no part here, so two descriptors
        // equal by this test may differ in package.
        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (type != that.type) return false;
        if (values != null ? !values.equals(that.values) : that.values != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal descriptors get equal hash
        // codes.
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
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
     * Linear scan returning the first method with that exact name, so among same-named methods
     * only the first listed is found; null when absent.
     */
    public MethodInfo findMethod(String name) {
        for (MethodInfo method : methods) {
            if (name.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }
}
