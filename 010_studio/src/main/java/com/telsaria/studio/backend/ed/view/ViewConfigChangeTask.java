/*
 * Runs when a file changes. Every module view config whose real path equals the event path is
 * detached from its module and, unless the file was deleted, handed with its module to
 * manager.reloadViews.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ViewConfig;

import java.util.ArrayList;

class ViewConfigChangeTask implements Runnable {

    final FileChangeEvent event;

    final ViewLoader manager;
    
    ViewConfigChangeTask(ViewLoader manager, FileChangeEvent event) {
            this.manager = manager;
            this.event = event;
        }

        @Override
        public void run() {
            for (Module module : manager.project.getModules()) {
                // Iterating a copy lets matching configs be removed from the module's own list
                // inside the loop.
                for (ViewConfig moduleResource : new ArrayList<>(module.getViewConfigs())) {
                    if (event.getPath().equals(moduleResource.getRealPath())) {
                        module.getViewConfigs().remove(moduleResource);
                        if (event.getType() != FileChangeEvent.Type.DELETE) {
                            manager.reloadViews(module, moduleResource);
                        }
                    }
                }
            }
        }
    }
