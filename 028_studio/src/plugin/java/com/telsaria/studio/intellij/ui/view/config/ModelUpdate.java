/*
 * An update task that rebuilds a ViewModel from the synchronization's view and pushes it into its
 * model.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.model.ViewModel;
import com.intellij.util.ui.update.Update;

class ModelUpdate extends Update {

    final ViewModelSynchronization synchronization;

    ModelUpdate(ViewModelSynchronization synchronization) {
        // Updates with equal identity objects compare equal, so a merging queue can collapse
        // repeats.
        super("view.update");
        this.synchronization = synchronization;
    }

    @Override
    public void run() {
        synchronization.model.update(new ViewModel(synchronization.view));
    }
}
