/*
 * Abstract base for named data stores. Subclasses supply the type and description, and the static
 * factory builds a store from a type string. The list helpers gather stores from a Project,
 * putting the main store first where it is included. Equality and hash use only the concrete class
 * and the name, and copy and clone both return a shallow field copy from Object.clone.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class DataStore implements Cloneable {
    /**
     * Splits on commas, trims each part and drops empty ones, e.g. " a, ,b" gives ["a", "b"].
     */
    public static final Splitter COMMA_SPLITTER =
            Splitter.on(",").omitEmptyStrings().trimResults();

    protected String name = "";

    public DataStore() {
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
     * Only "RdbmsStore" and "Custom" are accepted; any other string throws
     * IllegalArgumentException, and null makes the switch throw NullPointerException. project and
     * databaseType are passed only to RdbmsStore.
     */
    public static DataStore create(String type, Project project, DatabaseType databaseType) {
        switch (type) {
            case "RdbmsStore":
                return new RdbmsStore(project, databaseType);
            case "Custom":
                return new CustomProperty();
            default:
                throw new IllegalArgumentException("Unknown store type: " + type);
        }
    }

    public static List<DataStore> listAllStores(Project project) {
        List<DataStore> stores = new ArrayList<>();
        stores.add(project.getMainDataStore());
        stores.addAll(project.getDataStores());
        return stores;
    }

    /**
     * The main store is added unconditionally, which the list type allows only because
     * getMainDataStore yields an RdbmsStore. The other stores are filtered by type.
     */
    public static List<RdbmsStore> listRdbmsStores(Project project) {
        List<RdbmsStore> stores = new ArrayList<>();
        stores.add(project.getMainDataStore());
        for (DataStore store : project.getDataStores()) {
            if (store instanceof RdbmsStore) {
                stores.add((RdbmsStore) store);
            }
        }
        return stores;
    }

    /**
     * Unlike the other helpers, this leaves the main store out.
     */
    public static List<DataStore> listCustomStores(Project project) {
        List<DataStore> stores = new ArrayList<>();
        for (DataStore store : project.getDataStores()) {
            if (store instanceof CustomProperty) {
                stores.add(store);
            }
        }
        return stores;
    }

    public DataStore copy() {
        try {
            return (DataStore) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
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

    @Override
    public Object clone() {
        return copy();
    }
}
