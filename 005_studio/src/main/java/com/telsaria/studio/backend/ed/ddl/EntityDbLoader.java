package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Entity;

import java.sql.DatabaseMetaData;

/**
 * Fills attribute details of an entity from the metadata of the database its table lives in.
 */
public interface EntityDbLoader {

    void populate(DatabaseMetaData metaData, Entity entity);
}
