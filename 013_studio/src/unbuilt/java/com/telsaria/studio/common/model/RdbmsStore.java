/*
 * Holds database connection properties, a JNDI data source name and persistence settings for a
 * named store, and describes itself as its name and the connection URL.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class RdbmsStore extends DataStore {

    public static final String TYPE = "RdbmsStore";

    private DbProperties dbProperties;
    private String dataSourceJndiName;
    private PersistenceConfig persistenceConfig;

    /**
     * Passes its argument on as the project for DbProperties with the HSQL type; the store name
     * keeps the base default.
     */
    public RdbmsStore(String name) {
        this(name, DbType.HSQL);
    }

    /**
     * Builds the properties from the project first and then sets the name, e.g. ("main", "demo")
     * gives the name "main" with properties for "demo".
     */
    public RdbmsStore(String name, String project) {
        this(project);
        setName(name);
    }

    public RdbmsStore(String project, DbType dbType) {
        this.dbProperties = new DbProperties(project, dbType);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Reads the URL from dbProperties, so a null dbProperties makes this throw
        // NullPointerException.
        return name + ": " + dbProperties.getUrl();
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public void setDbProperties(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    public String getDataSourceJndiName() {
        return dataSourceJndiName;
    }

    public void setDataSourceJndiName(String dataSourceJndiName) {
        this.dataSourceJndiName = dataSourceJndiName;
    }

    /**
     * A root path "/work/demo" and name "main" give "/work/demo/main-persistence.xml".
     */
    public String getPersistenceXmlPath(Project project) {
        return project.getRootPath() + "/" + name + "-persistence.xml";
    }

    public PersistenceConfig getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    /**
     * Persistence settings take no part in equality or hashing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        RdbmsStore other = (RdbmsStore) o;
        return Objects.equals(dbProperties, other.dbProperties)
                && Objects.equals(dataSourceJndiName, other.dataSourceJndiName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, dataSourceJndiName);
    }
}
