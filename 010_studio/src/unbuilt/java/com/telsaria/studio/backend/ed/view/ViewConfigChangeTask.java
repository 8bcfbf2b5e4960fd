package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.ModuleResource;

class ViewConfigChangeTask implements Runnable {

    final FileChangeEvent event;

    final ViewManager manager;
    
    ViewConfigChangeTask(ViewManager manager, FileChangeEvent event) {
            this.manager = manager;
            this.event = event;
        }

        @Override
        public void run() {
            // Matches the changed file against each module's configs by real path. The old
            // resource is dropped, and unless the file was deleted it is re-parsed, which
            // registers a fresh one. On delete the views stay on their entities.
            for (AbstractModule module : manager.model.getModules()) {
                for (ModuleResource moduleResource : module.getViewConfigs()) {
                    if (event.getPath().equals(moduleResource.getRealPath())) {
                        module.getViewConfigs().remove(moduleResource);
                        if (event.getType() != FileChangeEvent.Type.DELETE) {
                            manager.reloadViewConfig(module, moduleResource);
                        }
                    }
                }
            }
        }
    }
