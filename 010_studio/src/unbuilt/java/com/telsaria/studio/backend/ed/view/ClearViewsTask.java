package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;

/**
 * Clears views of project entities only; loadViews runs it under the app lock.
 */
class ClearViewsTask implements Runnable {

    final ViewManager manager;
    
    ClearViewsTask(ViewManager manager) {
        this.manager = manager;
    }
    
        @Override
        public void run() {
            for (Entity entity : manager.model.getEntities()) {
                entity.getViews().clear();
            }
        }
    }
