/*
 * Bundles what is loaded for one custom database, its type model, connection properties and DDL
 * generator, all set once through the package-private constructor.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import com.telsaria.studio.common.model.CustomDbType;

class CustomDb {
    CustomDbType customDbType;
    CustomDbProperties dbProperties;
    CustomDdlGenerator ddlGenerator;

    CustomDb(CustomDbType customDbType,
             CustomDbProperties dbProperties,
             CustomDdlGenerator ddlGenerator) {
        this.customDbType = customDbType;
        this.dbProperties = dbProperties;
        this.ddlGenerator = ddlGenerator;
    }
}
