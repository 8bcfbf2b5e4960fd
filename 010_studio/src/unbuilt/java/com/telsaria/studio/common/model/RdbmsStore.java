/*
 * A relational data store holding database connection properties, an optional JNDI data source
 * name and a persistence configuration. The constructors chain down to the one taking a database
 * type, which builds DbProperties for the project; the one-argument form picks hsqldb. Both the
 * description and the persistence file path are derived from the store name.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class RdbmsStore extends DataStore {

    public static final String STORE_TYPE = "RdbmsStore";

    private DbProperties dbProperties;
    private String dataSourceJndiName;
    private PersistenceConfig persistenceConfig;

    public RdbmsStore(Project project) {
        this(project, DatabaseType.hsqldb);
    }

    public RdbmsStore(String name, Project project) {
        this(project);
        // The name is set after the chained constructor has built DbProperties.
        setName(name);
    }

    public RdbmsStore(Project project, DatabaseType databaseType) {
        this.dbProperties = DbProperties.create(project, databaseType);
    }

    @Override
    public String getType() {
        return STORE_TYPE;
    }

    @Override
    public String getDescription() {
        // With the name "sales", this reads "sales: " followed by the connection URL.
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

    public String persistenceXmlPath(Project project) {
        // Root "/work/app" and name "sales" give "/work/app/sales-persistence.xml".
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
        // The persistence config is not compared. The exact-class check keeps a MainDatabaseStore
        // from ever equalling a plain RdbmsStore.
        return Objects.equals(dbProperties, that.dbProperties) &&
                Objects.equals(dataSourceJndiName, that.dataSourceJndiName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, dataSourceJndiName);
    }
}
