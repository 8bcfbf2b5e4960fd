/*
 * Relational data store model holding database connection properties, an optional JNDI data source
 * name and a reference to its persistence config. New stores start from HSQL properties built from
 * the project's namespace unless another DbType is given. Equality adds the connection properties
 * and JNDI name to the superclass check but ignores the persistence config.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

public class RdbmsStore extends DataStore {

    public static final String TYPE = "RdbmsStore";

    private DbProperties dbProperties;
    private String dataSourceJndiName;

    private PersistenceConfig persistenceConfig;

    public RdbmsStore(StudioProject project) {
        this(project, DbType.HSQL);
    }

    public RdbmsStore(String name, StudioProject project) {
        // Goes through the HSQL default before setting the name, so the initial properties never
        // depend on the name.
        this(project);
        setName(name);
    }

    public RdbmsStore(StudioProject project, DbType dbType) {
        // The project only supplies the namespace for the properties and is not kept by this
        // class.
        this.dbProperties = DbProperties.create(dbType, project.getNamespace());
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // A store named main whose URL is u gives "main: u".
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

    public String getPersistenceXmlLocation(StudioProject project) {
        // Builds the path by plain concatenation. Root /work/app with name main gives
        // /work/app/main-persistence.xml.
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
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        RdbmsStore that = (RdbmsStore) o;
        return Objects.equals(dbProperties, that.dbProperties) &&
                Objects.equals(dataSourceJndiName, that.dataSourceJndiName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, dataSourceJndiName);
    }

}
