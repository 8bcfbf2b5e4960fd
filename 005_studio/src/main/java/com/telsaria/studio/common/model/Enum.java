package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

/**
 * An enumeration of the data model: its package, class name, id type (String or Integer), values,
 * attributes, methods, implemented interfaces and Java source. The string constants are property
 * names, not values.
 */
public class Enum implements DataModelItem {

    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String TYPE = "type";
    public static final String VALUES = "values";
    public static final String ATTRIBUTES = "attributes";
    public static final String FQN = "fqn";

    /**
     * Type of the enum's id. Each constant carries an id spelled the same as its name.
     */
    public enum Type {
        String("String"),
        Integer("Integer");

        private final java.lang.String id;

        Type(java.lang.String id) {
            this.id = id;
        }

        public java.lang.String getId() {
            return id;
        }
    }

    /**
     * One enum constant: its name and its id value, kept as text.
     */
    public static class Value {
        public static final String NAME = "name";
        public static final String VALUE = "value";

        private String name;
        private String value;

        public Value() {
        }

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Value copyFrom(Value other) {
            this.name = other.getName();
            this.value = other.getValue();
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Value that = (Value) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    protected String className;
    protected String packageName;
    protected Type type;
    protected List<Value> values = new ArrayList<>();
    protected List<Attribute> attributes = new ArrayList<>();
    protected List<Method> methods = new ArrayList<>();
    protected List<String> implementz = new ArrayList<>();
    protected String reference;
    protected String source;
    protected boolean editingSupport = true;

    public Enum() {
    }

    public Enum(Enum other) {
        copyFrom(other);
    }

    /**
     * Lists are new and values are copied, so editing this enum does not touch other's lists;
     * attributes and methods themselves are shared.
     */
    public Enum copyFrom(Enum other) {
        this.className = other.getClassName();
        this.packageName = other.getPackageName();
        this.type = other.getType();
        this.values = new ArrayList<>();
        for (Value value : other.getValues()) {
            values.add(new Value().copyFrom(value));
        }
        this.attributes = new ArrayList<>(other.getAttributes());
        this.methods = new ArrayList<>(other.getMethods());
        this.implementz = new ArrayList<>(other.getImplementz());
        this.reference = other.getReference();
        this.source = other.getSource();
        this.editingSupport = other.isEditingSupport();
        return this;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String getLabel() {
        return className;
    }

    /**
     * Joins with a dot only when both parts are non-empty, so an empty package gives just the
     * class name.
     */
    @Override
    public String getFqn() {
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className))
            return packageName + '.' + className;
        return className;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    /**
     * Returns the first value with that name, or null.
     */
    @Nullable
    public Value findValue(String name) {
        for (Value value : values) {
            if (Objects.equals(name, value.getName())) return value;
        }
        return null;
    }

    /**
     * Same as findValue: the first value with that name, or null.
     */
    @Nullable
    public Value getValue(String name) {
        return findValue(name);
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public void setMethods(List<Method> methods) {
        this.methods = methods;
    }

    /**
     * Returns the first method with that name when there are overloads, or null.
     */
    @Nullable
    public Method getMethod(String methodName) {
        return methods.stream()
                .filter(method -> Objects.equals(methodName, method.getName()))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public Method findMethod(String methodName) {
        return getMethod(methodName);
    }

    public List<String> getImplementz() {
        return implementz;
    }

    public void setImplementz(List<String> implementz) {
        this.implementz = implementz;
    }

    @Override
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * False for enums whose source the studio does not edit, e.g. ones read from a base project.
     */
    public boolean isEditingSupport() {
        return editingSupport;
    }

    public void setEditingSupport(boolean editingSupport) {
        this.editingSupport = editingSupport;
    }

    /**
     * Ordering is by fully qualified name; a null fqn sorts before any non-null one.
     */
    @Override
    public int compareTo(Datatype o) {
        return ObjectUtils.compare(getFqn(), o.getFqn());
    }

    /**
     * Identity is class name, package, type and values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Enum)) return false;
        Enum that = (Enum) o;
        return Objects.equals(className, that.className) &&
                type == that.type &&
                Objects.equals(values, that.values) &&
                Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, type, values, packageName);
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
