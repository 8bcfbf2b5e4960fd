/*
 * Responds to a changed file by refreshing the persistence or metadata config that uses that path,
 * then reloading through the owner. A store's persistence file is re-attached to that store.
 * Otherwise, a changed persistence file of the global module gets a new config, which is shared
 * with the main data store. Either case reloads and updates the schema, while a matching metadata
 * config file only triggers a reload.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.MetadataConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.RdbmsStore;

class PersistenceConfigUpdater implements Runnable {
    final FileChangeEvent request;
    final EntityLoader owner;

    PersistenceConfigUpdater(EntityLoader owner, FileChangeEvent request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        boolean reloadPersistence = false;
        boolean rebuildSchema = false;
        // Every relational store whose persistence file path equals the changed path is
        // re-attached, not just the first one.
        for (DataStore dataStore : this.owner.project.getDataStores()) {
            if (!(dataStore instanceof RdbmsStore) || !((RdbmsStore) dataStore).getPersistenceConfig().getRealPath().equals(this.request.getPath()))
                continue;
            this.owner.dataStoreRegistry.attachPersistenceConfig((RdbmsStore)dataStore);
            rebuildSchema = true;
        }
        if (!rebuildSchema) {
            for (Module module : this.owner.project.getModules()) {
                PersistenceConfig config;
                // Only the global module's persistence config is replaced, and the same new object
                // is set on the main data store.
                if (module instanceof GlobalModule && (config = module.getPersistenceConfig()) != null && config.getRealPath().equals(this.request.getPath())) {
                    String configPath = module.getPersistenceConfig().getPath();
                    PersistenceConfig newConfig = this.owner.createPersistenceConfig(module, this.request.getPath(), configPath);
                    module.setPersistenceConfig(newConfig);
                    this.owner.project.getMainDataStore().setPersistenceConfig(newConfig);
                    rebuildSchema = true;
                    break;
                }
                // A metadata config of any module that matches the path asks only for a reload.
                // The loop stops at the first match of either kind.
                MetadataConfig config2 = module.getMetadataConfig();
                if (config2 == null || !config2.getRealPath().equals(this.request.getPath())) continue;
                reloadPersistence = true;
                break;
            }
        }
        // A schema rebuild reloads first and then forces the schema update.
        if (rebuildSchema) {
            this.owner.reload(true);
            this.owner.schemaGenerator.update(true);
        } else if (reloadPersistence) {
            this.owner.reload(true);
        }
    }
}
