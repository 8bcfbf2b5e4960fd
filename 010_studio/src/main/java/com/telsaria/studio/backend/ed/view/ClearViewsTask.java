package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;

/**
 * Clears views of project entities only; load runs it under the app lock.
 */
class ClearViewsTask implements Runnable {

    final ViewLoader manager;
    
    ClearViewsTask(ViewLoader manager) {
        this.manager = manager;
    }
    
        @Override
        public void run() {
            for (Entity entity : manager.project.getEntities()) {
                entity.getViews().clear();
            }
        }
    }
