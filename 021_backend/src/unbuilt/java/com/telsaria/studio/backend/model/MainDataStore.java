/*
 * Represents the main relational data store of a project, named _MAIN_ on creation and described
 * as the main database.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;

public class MainDataStore extends RdbmsStore {
    public static final String NAME = "_MAIN_";

    public MainDataStore(StudioProject project, DataStoreProviderId storeProviderId) {
        super(project, storeProviderId);
        setName(NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
