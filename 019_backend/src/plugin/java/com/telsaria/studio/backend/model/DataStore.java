/*
 * Abstract named data store with static helpers that gather a project's stores. The main store
 * comes first, then the extra ones, filtered by store kind or by DDL capability. Two stores are
 * equal only when they have the same concrete class and the same name, and toString shows the
 * subclass description.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

public abstract class DataStore implements Cloneable {

    /**
     * Trims each part and drops the empty ones, so " a, ,b " splits into "a" and "b".
     */
    public static final Splitter NAMES_SPLITTER = Splitter.on(",").omitEmptyStrings().trimResults();

    protected String name;

    public DataStore() {
        name = "";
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
     * The main store is always first; no duplicate check is made.
     */
    public static List<DataStore> getAll(StudioProject studioProject) {
        List<DataStore> result = new ArrayList<>();
        result.add(studioProject.getMainDataStore());
        result.addAll(studioProject.getDataStores());
        return result;
    }

    /**
     * Built on getAllRdbms, so a non-core project gives an empty list here too.
     */
    public static List<RdbmsStore> getAllUpdatableRdbms(StudioProject studioProject) {
        return StreamEx.of(DataStore.getAllRdbms(studioProject))
                .filter(rs -> rs.getGenerateDdlType().isUpdatable())
                .toList();
    }

    public static List<RdbmsStore> getAllCreatableRdbms(StudioProject studioProject) {
        return StreamEx.of(DataStore.getAllRdbms(studioProject))
                .filter(rs -> rs.getGenerateDdlType().isCreatable())
                .toList();
    }

    /**
     * Non-core projects yield no relational stores at all. For core ones the main store is added
     * first, with no type check.
     */
    public static List<RdbmsStore> getAllRdbms(StudioProject studioProject) {
        List<RdbmsStore> result = new ArrayList<>();
        if (!studioProject.isCore()) {
            return result;
        }
        result.add(studioProject.getMainDataStore());
        for (DataStore ds : studioProject.getDataStores()) {
            if (ds instanceof RdbmsStore) {
                result.add((RdbmsStore) ds);
            }
        }

        return result;
    }

    /**
     * The main store is never included; only extra stores that are CustomStore instances are
     * returned.
     */
    public static List<DataStore> getAllCustom(StudioProject studioProject) {
        List<DataStore> result = new ArrayList<>();
        for (DataStore ds : studioProject.getDataStores()) {
            if (ds instanceof CustomStore) {
                result.add(ds);
            }
        }
        return result;
    }

    @Override
    public DataStore clone() {
        try {
            // Shallow copy: subclass fields are copied by reference. Because the class implements
            // Cloneable, the caught exception cannot occur; it is only wrapped to satisfy the
            // compiler.
            return (DataStore) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means stores of different subclasses that share a name are never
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
