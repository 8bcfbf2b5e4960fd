/*
 * Returns a data store's database properties, or null when the store is not an RDBMS store or has
 * no properties set.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.RdbmsStore;

import java.util.function.Function;

public class DbPropertiesExtractor implements Function<DataStore, DbProperties> {

    @Override
    public DbProperties apply(DataStore dataStore) {
        // The properties are non-null whenever an RDBMS store passes this check.
        if (dataStore instanceof RdbmsStore && ((RdbmsStore) dataStore).getDbProperties() != null) {
            return ((RdbmsStore) dataStore).getDbProperties();
        }

        return null;
    }

}
