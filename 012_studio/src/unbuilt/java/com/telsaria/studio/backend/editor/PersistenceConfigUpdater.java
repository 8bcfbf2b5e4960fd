/*
 * Reacts to a changed file by reloading whichever project configuration points at it, then
 * reloading entities through the EntityLoader's shared project state. It first checks the
 * persistence configs of JDBC data stores and reloads each match through the data store registrar.
 * Only if none match does it scan modules for a persistence or metadata config at that path. A
 * persistence change reloads entities and refreshes the path resolver, while a metadata-only
 * change reloads entities alone.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.JdbcDataStore;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.PersistentModule;

class PersistenceConfigUpdater implements Runnable {

    final FileChangedEvent target;
    final EntityLoader controller;

    PersistenceConfigUpdater(EntityLoader controller, FileChangedEvent changedFile) {
        this.controller = controller;
        this.target = changedFile;
    }

    @Override
    public void run() {
        boolean persistenceUpdated = false;
        boolean metadataUpdated = false;

        // Search in all project datastores
        for (DataStore dataStore : controller.project.getDataStores()) {
            // Paths are compared by real path against the event path. The loop does not break, so
            // every data store sharing that config is reloaded.
            if (dataStore instanceof JdbcDataStore && ((JdbcDataStore) dataStore).getPersistenceConfig().getRealPath().equals(target.getPath())) {
                controller.dataStoreRegistrar.reload((JdbcDataStore) dataStore);
                persistenceUpdated = true;
            }
        }

        if (!persistenceUpdated) {
            // Looking for the module, which persistence config was changed
            for (Module module : controller.project.getModules()) {
                // Only a PersistentModule has its persistence config rebuilt, and the first match
                // ends the scan.
                if (module instanceof PersistentModule) {
                    PersistenceConfig persistenceConfig = module.getPersistenceConfig();
                    if (persistenceConfig != null && persistenceConfig.getRealPath().equals(target.getPath())) {
                        // Module found. Recreating persistence config
                        String initialPath = module.getPersistenceConfig().getPath();
                        persistenceConfig = controller.createPersistenceConfig(module, target.getPath(), initialPath);
                        module.setPersistenceConfig(persistenceConfig);
                        controller.project.getMainDataStore().setPersistenceConfig(persistenceConfig);
                        persistenceUpdated = true;
                        break;
                    }
                }
                // A changed metadata config of the module also requires reloading the entities
                if (module.getMetadataConfigs().stream().anyMatch(metadataConfig -> metadataConfig.getRealPath().equals(target.getPath()))) {
                    metadataUpdated = true;
                    break;
                }
            }
        }
        // If neither kind of config matched the path, nothing is reloaded.
        if (persistenceUpdated) {
            controller.loadEntities();
            controller.pathResolver.refresh(true);
        } else if (metadataUpdated) {
            controller.loadEntities();
        }
    }
}
