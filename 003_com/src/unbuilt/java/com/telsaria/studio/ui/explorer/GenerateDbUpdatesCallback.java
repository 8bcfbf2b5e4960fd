/*
 * Listener for the unapplied-scripts dialog that calls showUpdates on the controller whether the
 * user skips the pending scripts or applies them.
 */
package com.telsaria.studio.ui.explorer;

class GenerateDbUpdatesCallback implements UnappliedScriptsListener {

    final GenerateDbUpdatesController owner;

    GenerateDbUpdatesCallback(GenerateDbUpdatesController owner) {
        this.owner = owner;
    }

    @Override
    public void onSkip() {
        owner.showUpdates();
    }

    @Override
    public void onApplied() {
        owner.showUpdates();
    }
}
