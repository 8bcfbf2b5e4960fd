/*
 * Describes SQL Server 2005 under the shared mssql code and always uses JtdsProperties for driver
 * settings, whatever the project.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.dbprop.JtdsProperties;

class MsSql2005Database extends MsSqlDatabase {
    MsSql2005Database() {
        super("Microsoft SQL Server 2005", "mssql", "2005");
    }

    @Override
    public DbProperties createDriverConfig(Project project) {
        return new JtdsProperties(this);
    }
}
