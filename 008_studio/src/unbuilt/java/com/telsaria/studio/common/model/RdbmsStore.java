/*
 * Describes a relational data store: its connection properties, an optional JNDI data source name
 * and a persistence configuration file. Constructors chain, so a store built from a project alone
 * gets HSQL properties, and a given name is set afterwards. Equality adds the connection
 * properties and JNDI name to the base store's equality and leaves the persistence config out.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class RdbmsStore extends DataStore {
    public static final String TYPE = "RdbmsStore";

    private DatabaseProperties dbProperties;

    private String dataSourceJndiName;

    private ModuleFile persistenceConfig;

    public RdbmsStore(Project project) {
        this(project, DatabaseType.HSQL);
    }

    public RdbmsStore(String name, Project project) {
        this(project);
        setName(name);
    }

    public RdbmsStore(Project project, DatabaseType type) {
        dbProperties = DatabaseProperties.create(project, type);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Gives, for example, sales followed by a colon and the URL from dbProperties; after
        // setDbProperties(null) this throws a NullPointerException.
        return name + ": " + dbProperties.getUrl();
    }

    public DatabaseProperties getDbProperties() {
        return dbProperties;
    }

    public void setDbProperties(DatabaseProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    public String getDataSourceJndiName() {
        return dataSourceJndiName;
    }

    public void setDataSourceJndiName(String dataSourceJndiName) {
        this.dataSourceJndiName = dataSourceJndiName;
    }

    public String getPersistenceXmlPath(Project project) {
        // Store name sales gives <root>/sales-persistence.xml; the file is not checked for
        // existence.
        return project.getRootPath() + "/" + name + "-persistence.xml";
    }

    public ModuleFile getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(ModuleFile persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RdbmsStore that = (RdbmsStore) o;
        return Objects.equals(dbProperties, that.dbProperties) &&
                Objects.equals(dataSourceJndiName, that.dataSourceJndiName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, dataSourceJndiName);
    }
}
