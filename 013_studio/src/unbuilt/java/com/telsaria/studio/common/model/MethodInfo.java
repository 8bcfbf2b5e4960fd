/*
 * Describes one method as strings: its modifiers, a type, the name, a signature array, parameter
 * names and an ordered set of annotations. copyFrom fills one instance from another and also backs
 * the copy constructor. getAttrName derives a property name from a getter or setter name. Equality
 * and hashing compare the arrays by content through Arrays.
 */
package com.telsaria.studio.common.model;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

public class MethodInfo {
    private String modifiers;
    private String type;
    private String name;
    private String signature[];
    private String paramNames[];
    /**
     * LinkedHashSet keeps annotations in insertion order and drops duplicates.
     */
    private LinkedHashSet<String> annotations = new LinkedHashSet<>();

    public MethodInfo() {
    }

    public MethodInfo(MethodInfo other) {
        copyFrom(other);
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

    /**
     * The name must be set before this is called. The result is null unless the name starts with
     * "get" or "set" and is longer than those three letters. The fourth character is lower-cased
     * and the rest is kept: "getFirstName" gives "firstName", "setX" gives "x", and "get" or
     * "isValid" give null.
     */
    @Nullable
    public String getAttrName() {
        if ((name.startsWith("get") || name.startsWith("set")) && name.length() != 3) {
            String substring = name.substring(3, 4);
            return substring.toLowerCase() + (name.length() > 4 ? name.substring(4) : "");
        }
        return null;
    }

    /**
     * The arrays are cloned, so later edits to one object's arrays do not reach the other. The
     * annotation set is assigned directly, so both objects refer to the same set. Returns this so
     * calls can be chained.
     */
    public MethodInfo copyFrom(MethodInfo other) {
        this.setName(other.getName());
        this.setType(other.getType());
        this.setModifiers(other.getModifiers());
        this.setParamNames(other.getParamNames() != null ? other.getParamNames().clone() : null);
        this.setAnnotations(other.getAnnotations());
        this.setSignature(other.getSignature() != null ? other.getSignature().clone() : null);
        return this;
    }

    @Override
    public String toString() {
        return modifiers + ' ' + type + ", name='" + name + ", signature=" +
                (signature == null ? null : Arrays.asList(signature)) +
                ", paramNames=" + (paramNames == null ? null : Arrays.asList(paramNames));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        MethodInfo that = (MethodInfo) obj;

        if (modifiers != null ? !modifiers.equals(that.modifiers) : that.modifiers != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Arrays.equals compares element by element and treats two null arrays as equal.
        if (!Arrays.equals(paramNames, that.paramNames)) return false;
        if (annotations != null ? !annotations.equals(that.annotations) : that.annotations != null) return false;
        if (!Arrays.equals(signature, that.signature)) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = modifiers != null ? modifiers.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (signature != null ? Arrays.hashCode(signature) : 0);
        result = 31 * result + (paramNames != null ? Arrays.hashCode(paramNames) : 0);
        result = 31 * result + (annotations != null ? annotations.hashCode() : 0);
        return result;
    }
}
