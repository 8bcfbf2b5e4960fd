/*
 * Defines the common base for a project's data stores: each has a name, and subclasses supply a
 * type and a description. create builds a concrete store from a type string, while getAll and
 * getAllRdbms list the project's main store first and then its extra stores. Equality and hashing
 * use only the name, and toString shows the subclass description.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class DataStore implements Cloneable {
    /**
     * Pieces are trimmed before empty ones are dropped, so " a, ,b" yields "a" and "b".
     */
    public static final Splitter NAMES_SPLITTER = Splitter.on(",").omitEmptyStrings().trimResults();

    protected String name;

    /**
     * Starts with an empty name rather than null.
     */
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
     * The match is exact and case-sensitive, so "rdbmsstore" falls to the exception, and a null
     * type throws NullPointerException.
     */
    public static DataStore create(String type, Project project, DbType defaultDbType) {
        switch (type) {
            case "RdbmsStore":
                return new RdbmsStore(project, defaultDbType);
            case "Custom":
                return new CustomStore();
            default:
                throw new IllegalArgumentException("Unknown store type: " + type);
        }
    }

    public static List<DataStore> getAll(Project project) {
        List<DataStore> list = new ArrayList<>();
        list.add(project.getMainDataStore());
        list.addAll(project.getDataStores());
        return list;
    }

    public static List<RdbmsStore> getAllRdbms(Project project) {
        List<RdbmsStore> list = new ArrayList<>();
        // The main store is added without a type check because it is already typed as an
        // RdbmsStore.
        list.add(project.getMainDataStore());
        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof RdbmsStore) {
                list.add((RdbmsStore) dataStore);
            }
        }
        return list;
    }

    /**
     * Unlike the other helpers, this leaves out the main store.
     */
    public static List<DataStore> getAllCustom(Project project) {
        List<DataStore> list = new ArrayList<>();
        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof CustomStore) {
                list.add(dataStore);
            }
        }
        return list;
    }

    @Override
    public DataStore clone() {
        try {
            // Object.clone makes a shallow copy, so any reference fields a subclass holds are
            // shared with the original.
            return (DataStore) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Stores of different subclasses are never equal, even when their names match.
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
