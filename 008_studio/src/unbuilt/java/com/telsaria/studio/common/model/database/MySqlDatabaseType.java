package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;

public class MySqlDatabaseType extends DatabaseConnection2 {

    public MySqlDatabaseType() {
        this.type = DatabaseType.MYSQL;
        this.user = "cuba";
        this.password = "cuba";
        // The params start with '?' as a URL query. They turn SSL off and allow several statements
        // in one query.
        buildUrl("localhost", "db", "?useSSL=false&allowMultiQueries=true");
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:mysql://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "mysql:mysql-connector-java:5.1.38";
    }

}
