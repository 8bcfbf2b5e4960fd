/*
 * Reacts to a changed file by finding which project configuration the path belongs to and
 * reloading what depends on it. Data stores come first: each RDBMS store whose persistence config
 * path equals the event path has its config reloaded through the loader's data store manager. Only
 * if no store matched are the modules walked, where a global module's persistence config is
 * rebuilt and shared with the main data store, or a metadata config match is noted. Persistence
 * changes then reload entities and views, and metadata-only changes reload entities.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.RdbmsStore;

public class PersistenceConfigUpdater implements Runnable {

    final FileChangeEvent event;
    final RegisteredEntitiesLoader loader;

    public PersistenceConfigUpdater(RegisteredEntitiesLoader loader, FileChangeEvent event) {
        this.loader = loader;
        this.event = event;
    }

    @Override
    public void run() {
        boolean changedPersistence = false;
        boolean changedMetadata = false;

        // The loop does not stop at the first match, so every store whose config has this path is
        // reloaded.
        for (DataStore d : loader.project.getDataStores()) {
            if (d instanceof RdbmsStore) {
                RdbmsStore store = (RdbmsStore) d;
                if (store.getPersistenceConfig().getRealPath().equals(event.getPath())) {
                    loader.dataStoreManager.loadOrCreatePersistenceConfig(store);
                    changedPersistence = true;
                }
            }
        }
        // A path matched by a data store never reaches this scan, so it counts as a persistence
        // change only.
        if (!changedPersistence) {
            for (Module module : loader.project.getModules()) {
                if (module instanceof Module.Global) {
                    PersistenceConfig persistenceConfig = module.getPersistenceConfig();
                    if (persistenceConfig != null && persistenceConfig.getRealPath().equals(event.getPath())) {
                        String path = module.getPersistenceConfig().getPath();
                        // The relative path is read from the old config before it is replaced, and
                        // the new config is built from it plus the event path.
                        PersistenceConfig p = loader.createPersistenceConfig(module, event.getPath(), path);
                        module.setPersistenceConfig(p);
                        // The module and the main data store end up holding the same new config
                        // object.
                        loader.project.getMainDataStore().setPersistenceConfig(p);

                        changedPersistence = true;
                        break;
                    }
                }
                // This check runs for every module, including global ones whose persistence config
                // did not match; the first module with a matching metadata config ends the scan.
                if (module.getMetadataConfigs().stream().anyMatch(c -> c.getRealPath().equals(event.getPath()))) {
                    changedMetadata = true;
                    break;
                }
            }
        }

        // Persistence changes reload entities, then the views with notify set to true.
        // Metadata-only changes reload entities without notifying.
        if (changedPersistence) {
            loader.load();
            loader.viewLoader.load(true);
        } else if (changedMetadata) {
            loader.load();
        }
    }

}
