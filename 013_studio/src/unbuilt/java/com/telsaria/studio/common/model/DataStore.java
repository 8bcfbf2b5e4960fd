/*
 * Base for named data stores: subclasses supply a type tag and a description, while static helpers
 * create a store from its type tag and gather a project's stores into lists. Equality is by exact
 * class and name, copies are shallow clones, and toString shows the description.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class DataStore implements Cloneable {

    /**
     * Splits on commas, trims each piece and drops empty pieces, so " a, ,b" yields "a" and "b".
     */
    public static final Splitter COMMA_SPLITTER = Splitter.on(",")
            .omitEmptyStrings().trimResults();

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
     * Only the two type tags are accepted; any other throws IllegalArgumentException, and a null
     * type throws NullPointerException from the string switch. The RDBMS store is built from the
     * project's namespace.
     */
    public static DataStore create(String type, Project project) {
        switch (type) {
            case RdbmsStore.TYPE:
                return new RdbmsStore(project.getNamespace());
            case BeanStore.TYPE_NAME:
                return new BeanStore();
            default:
                throw new IllegalArgumentException("Unknown store type: " + type);
        }
    }

    public static List<DataStore> getAllDataStores(Project project) {
        List<DataStore> dataStores = new ArrayList<>();
        // The main store comes first, ahead of the project's other stores.
        dataStores.add(project.getMainDataStore());
        dataStores.addAll(project.getDataStores());
        return dataStores;
    }

    public static List<RdbmsStore> getRdbmsStores(Project project) {
        List<RdbmsStore> rdbmsStores = new ArrayList<>();
        // The main store is included unconditionally, before the RdbmsStore instances filtered
        // from the other stores.
        rdbmsStores.add(project.getMainDataStore());
        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof RdbmsStore)
                rdbmsStores.add((RdbmsStore) dataStore);
        }
        return rdbmsStores;
    }

    public static List<DataStore> getBeanStores(Project project) {
        List<DataStore> beanStores = new ArrayList<>();
        // Only the project's other stores are scanned; the main store is not included here.
        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof BeanStore)
                beanStores.add(dataStore);
        }
        return beanStores;
    }

    public DataStore copy() {
        try {
            // Object.clone copies fields shallowly, so the copy shares referenced objects, such as
            // a subclass's settings, with the original.
            return (DataStore) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        DataStore object = (DataStore) o;
        return Objects.equals(name, object.name);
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
