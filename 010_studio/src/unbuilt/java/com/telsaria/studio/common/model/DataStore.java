/*
 * Abstract named data store with factory and lookup helpers over a project's stores. create builds
 * a store from a type string, and the static list methods collect a project's main store and extra
 * stores or filter them by class. copy produces a field-by-field clone. Equality depends only on
 * the exact class and the name.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class DataStore implements Cloneable {
    /**
     * Splits on commas, trims each part and drops empty ones, so "a, ,b " gives "a" and "b".
     */
    public static final Splitter COMMA_SPLITTER = Splitter.on(",").omitEmptyStrings().trimResults();

    protected String name;

    public DataStore() {
        this.name = "";
    }

    public DataStore(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract String getType();

    public abstract String getDescription();

    /**
     * Only "RdbmsStore" and "Custom" are known; any other string throws IllegalArgumentException,
     * and null throws NullPointerException from the switch.
     */
    public static DataStore create(String type, Project project, DatabaseType databaseType) {
        switch (type) {
            case "RdbmsStore":
                return new RdbmsStore(project, databaseType);
            case "Custom":
                return new BeanDataStore();
            default:
                throw new IllegalArgumentException("Unknown store type: " + type);
        }
    }

    /**
     * The main store is always first, followed by the project's other stores in the order the
     * project returns them.
     */
    public static List<DataStore> allDataStores(Project project) {
        List<DataStore> dataStores = new ArrayList<>();
        dataStores.add(project.getMainDataStore());
        dataStores.addAll(project.getDataStores());
        return dataStores;
    }

    /**
     * Gives an empty list for a non-core project; otherwise the main store comes first, then each
     * extra store that is an RdbmsStore, in project order.
     */
    public static List<RdbmsStore> rdbmsStores(Project project) {
        List<RdbmsStore> list = new ArrayList<>();
        if (!project.isCore())
            return list;

        list.add(project.getMainDataStore());
        for (DataStore store : project.getDataStores()) {
            if (store instanceof RdbmsStore) {
                list.add((RdbmsStore) store);
            }
        }
        return list;
    }

    /**
     * Keeps only the extra stores that are BeanDataStore instances; the main store is never
     * checked here.
     */
    public static List<DataStore> customStores(Project project) {
        List<DataStore> list = new ArrayList<>();
        for (DataStore store : project.getDataStores()) {
            if (store instanceof BeanDataStore) {
                list.add(store);
            }
        }
        return list;
    }

    /**
     * Object.clone makes a shallow field copy, so the copy shares referenced objects with the
     * original; the class implements Cloneable, and the checked exception is wrapped in a
     * RuntimeException.
     */
    public DataStore copy() {
        try {
            return (DataStore) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to copy, so clone and copy give the same result; inside copy, super.clone reaches
     * Object.clone and not this method, so the two do not call each other in a loop.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so two stores of different types with the same name are not
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        DataStore dataStore = (DataStore) o;

        return Objects.equals(name, dataStore.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
