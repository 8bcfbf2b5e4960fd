/*
 * Button listener that calls startGeneration on the controller only when checkBaseSources(true)
 * returns true.
 */
package com.telsaria.studio.ui.explorer;

import com.vaadin.ui.Button;

class GenerateDbUpdatesClickListener implements Button.ClickListener {

    final GenerateDbUpdatesController owner;

    GenerateDbUpdatesClickListener(GenerateDbUpdatesController owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (owner.commitValidator.checkBaseSources(true)) {
            owner.startGeneration();
        }
    }
}
