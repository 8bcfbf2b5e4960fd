/*
 * Models a relational data store: it holds connection properties built from a database type and
 * project namespace, a provider describing how the data source is obtained, and optional
 * persistence settings. Every constructor funnels into the four-argument one. Overloads without a
 * DbType pick HSQL. Equality and hashing combine the superclass state with the DB properties and
 * the provider.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbtype.DbType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RdbmsStore extends DataStore {

    public static final String TYPE = "RdbmsStore";

    private DbProperties dbProperties;
    private PersistenceConfig persistenceConfig;

    protected DataStoreProviderId provider;

    /**
     * DbProperties is derived once here from dbType and namespace, so a later change of database
     * type means replacing it through setDbProperties. A null name leaves whatever name the
     * superclass constructor set.
     */
    public RdbmsStore(@Nullable String name, @NotNull String projectNamespace, @NotNull DbType dbType, DataStoreProviderId provider) {
        super();
        this.dbProperties = DbProperties.create(dbType, projectNamespace);
        this.provider = provider;
        if (name != null) {
            this.setName(name);
        }
    }

    public RdbmsStore(@NotNull String projectNamespace, @NotNull DbType dbType, DataStoreProviderId provider) {
        this(null, projectNamespace, dbType, provider);
    }

    public RdbmsStore(@NotNull StudioProject project, @NotNull DbType dbType, DataStoreProviderId provider) {
        this(null, project.getNamespace(), dbType, provider);
    }

    /**
     * With no DbType given, the store defaults to HSQL.
     */
    public RdbmsStore(@Nullable String name, @NotNull StudioProject project, DataStoreProviderId provider) {
        this(name, project.getNamespace(), DbType.HSQL, provider);
    }

    public RdbmsStore(@NotNull StudioProject project, DataStoreProviderId provider) {
        this(null, project, provider);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Joins name and URL with ": ". For name "main" and URL "jdbc:x" this gives "main:
        // jdbc:x". A null name prints as "null".
        return this.name + ": " + dbProperties.getUrl();
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public void setDbProperties(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    /**
     * Only a JNDI provider has a JNDI name. Any other provider, including null, ends in
     * IllegalStateException, so callers should check getProvider first.
     */
    public String getDataSourceJndiName() {
        if (provider instanceof DataStoreProviderId.JNDI) {
            return ((DataStoreProviderId.JNDI) provider).getJndiName();
        }
        throw new IllegalStateException();
    }

    /**
     * Project root, "/", the store name and "-persistence.xml". For root "/p" and name "db" this
     * gives "/p/db-persistence.xml".
     */
    public String getPersistenceXmlLocation(StudioProject project) {
        return project.getRootPath() + "/" + this.name + "-persistence.xml";
    }

    public DataStoreProviderId getProvider() {
        return provider;
    }

    public void setProvider(DataStoreProviderId provider) {
        this.provider = provider;
    }

    public PersistenceConfig getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof keeps subclass instances unequal to this
        // class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        RdbmsStore that = (RdbmsStore) o;
        // persistenceConfig is not compared, so stores that differ only there are equal. hashCode
        // uses the same fields.
        return Objects.equals(dbProperties, that.dbProperties) &&
                Objects.equals(provider, that.provider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, provider);
    }
}
