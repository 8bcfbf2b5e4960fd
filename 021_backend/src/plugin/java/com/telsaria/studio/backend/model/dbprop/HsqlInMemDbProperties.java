/*
 * Holds connection settings for an in-memory HSQL database, where the URL is just the prefix
 * followed by a database name with no host or parameters. The constructor and setUrl both build it
 * that way. getDatabaseName recovers the name from the URL when no explicit name has been stored.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class HsqlInMemDbProperties extends DbProperties {

    public HsqlInMemDbProperties() {
        this.dbType = DbType.HSQL_INMEMORY;
        this.user = "sa";
        this.url = getUrlPrefix() + "db";
    }

    @Override
    public String getDriver() {
        return "org.hsqldb.jdbc.JDBCDriver";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "org.hsqldb:hsqldb:2.4.1";
    }

    @Override
    public DbProperties setUrl(@NotNull String address, @NotNull String dbName, @NotNull String connectionParams) {
        // The address and connectionParams arguments are ignored. For example, setUrl("localhost",
        // "test", "?x=1") gives the prefix plus "test".
        this.url = getUrlPrefix() + dbName;
        return this;
    }

    @NotNull
    @Override
    public String getDatabaseName() {
        // A stored databaseName wins. Otherwise the name is what is left after removing the
        // prefix, so prefix + "db" yields "db". requireNonNull makes a null prefix fail with
        // NullPointerException instead of calling replace with null.
        return databaseName != null ? databaseName
                : url.replace(Objects.requireNonNull(getUrlPrefix()), "");
    }
}
