/*
 * Defines the application's main relational data store. It has the fixed name _MAIN_, DDL
 * generation set to create-and-update, and createDb and updateDb as its database task names.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;

import org.jetbrains.annotations.NotNull;

public class MainDataStore extends RdbmsStore {

    public static final String NAME = "_MAIN_";
    public static final String PRESENTATION_NAME = "Main Data Store";

    public MainDataStore(StudioProject project, DataStoreProviderId providerId) {
        super(project, providerId);
        setName(NAME);

        setGenerateDdlType(GenerateDdlType.CREATE_AND_UPDATE);
    }

    @NotNull
    @Override
    public String getCreateDbTaskName() {
        return "createDb";
    }

    @NotNull
    @Override
    public String getUpdateDbTaskName() {
        return "updateDb";
    }


    /**
     * Convenience constructor that uses the Application provider id.
     */
    public MainDataStore(StudioProject project) {
        this(project, DataStoreProviderId.Application.INSTANCE);
    }
}
