/*
 * Relational data store that holds database connection properties, an optional JNDI data source
 * name and a persistence config, and derives its description and persistence.xml location from the
 * store name.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class RdbmsStore extends DataStore {
    public static final String TYPE = "RdbmsStore";

    private DbProperties dbProperties;
    private String dataSourceJndiName;

    private PersistenceConfig persistenceConfig;

    public RdbmsStore(Project project) {
        // With no type given, the properties are created for HSQL.
        this(project, DbType.HSQL);
    }

    public RdbmsStore(String name, Project project) {
        this(project);
        // Chains to the HSQL default before assigning the name.
        setName(name);
    }

    public RdbmsStore(Project project, DbType dbType) {
        this.dbProperties = DbProperties.create(project, dbType);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Joins the name and the connection URL, for example "main: " followed by the URL.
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

    public String getPersistenceXmlLocation(Project project) {
        // The file name is built from the store name: a store "main" gives
        // <rootPath>/main-persistence.xml.
        return project.getRootPath() + "/" + name + "-persistence.xml";
    }

    public PersistenceConfig getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RdbmsStore that = (RdbmsStore) o;
        // persistenceConfig is not compared, so stores that differ only in it are equal and share
        // a hash code.
        return Objects.equals(dbProperties, that.dbProperties) &&
                Objects.equals(dataSourceJndiName, that.dataSourceJndiName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, dataSourceJndiName);
    }
}
