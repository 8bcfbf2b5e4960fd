/*
 * Maps a data store to its database type, usable as a java.util.function.Function such as a stream
 * map step. Only relational stores with database properties yield a type; every other store yields
 * null.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.RdbmsStore;

import java.util.function.Function;

public class DbTypeMapper implements Function<DataStore, DbType> {

    public DbType toDbType(DataStore ds) {
        if (ds instanceof RdbmsStore) {
            if (((RdbmsStore) ds).getDbProperties() != null) {
                return ((RdbmsStore) ds).getDbProperties().getType();
            }
        }

        return null;
    }

    @Override
    public DbType apply(DataStore dataStore) {
        return toDbType(dataStore);
    }
}
