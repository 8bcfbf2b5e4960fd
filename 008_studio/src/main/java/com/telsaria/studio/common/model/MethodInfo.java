/*
 * Describes one method as plain strings: modifiers, return type, name, parameter types, parameter
 * names and an ordered annotation set. copyFrom and the copy constructor fill one instance from
 * another. getAttrName derives a property name from get/set method names. equals and hashCode
 * compare all six fields, so instances can serve as set or map keys.
 */
package com.telsaria.studio.common.model;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

public class MethodInfo {
    private String modifiers;
    private String type;
    private String name;
    private String[] signature;
    private String[] paramNames;
    /**
     * Insertion-ordered, so annotations keep the order in which they were added.
     */
    private LinkedHashSet<String> annotations = new LinkedHashSet<>();

    public MethodInfo() {
    }

    public MethodInfo(MethodInfo source) {
        copyFrom(source);
    }

    public String getModifiers() {
        return modifiers;
    }

    public void setModifiers(String modifiers) {
        this.modifiers = modifiers;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getSignature() {
        return signature;
    }

    public void setSignature(String[] signature) {
        this.signature = signature;
    }

    public LinkedHashSet<String> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(LinkedHashSet<String> annotations) {
        this.annotations = annotations;
    }

    public String[] getParamNames() {
        return paramNames;
    }

    public void setParamNames(String[] paramNames) {
        this.paramNames = paramNames;
    }

    @Nullable
    public String getAttrName() {
        // A name of exactly "get" or "set" yields null, as does any name without one of those
        // prefixes.
        if ((name.startsWith("get") || name.startsWith("set"))
                && name.length() != 3) {
            // Lower-cases only the first letter after the prefix: "getName" gives "name", "setX"
            // gives "x", and "setURL" gives "uRL".
            return name.substring(3, 4).toLowerCase() + (name.length() > 4 ? name.substring(4) : "");
        }
        return null;
    }

    public MethodInfo copyFrom(MethodInfo source) {
        setName(source.getName());
        setType(source.getType());
        setModifiers(source.getModifiers());
        // Cloned, so editing one instance's array does not reach the other.
        setParamNames(source.getParamNames() != null ? source.getParamNames().clone() : null);
        // Unlike the arrays, the annotation set is assigned as is, so both instances share one set
        // and an add to either shows in both.
        setAnnotations(source.getAnnotations());
        setSignature(source.getSignature() != null ? source.getSignature().clone() : null);
        return this;
    }

    @Override
    public String toString() {
        return modifiers + ' ' + type
                + ", name='" + name
                + ", signature=" + (signature == null ? null : Arrays.asList(signature))
                + ", paramNames=" + (paramNames == null ? null : Arrays.asList(paramNames));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MethodInfo that = (MethodInfo) o;

        // Each field is compared null-safely, and the arrays are compared element by element with
        // Arrays.equals.
        if (modifiers != null ? !modifiers.equals(that.modifiers) : that.modifiers != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (!Arrays.equals(paramNames, that.paramNames)) return false;
        if (annotations != null ? !annotations.equals(that.annotations) : that.annotations != null) return false;
        if (!Arrays.equals(signature, that.signature)) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual 31 multiplier, so equal instances
        // hash alike.
        int result = modifiers != null ? modifiers.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (signature != null ? Arrays.hashCode(signature) : 0);
        result = 31 * result + (paramNames != null ? Arrays.hashCode(paramNames) : 0);
        result = 31 * result + (annotations != null ? annotations.hashCode() : 0);
        return result;
    }
}
