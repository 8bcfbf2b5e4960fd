/*
 * Drives a four-step wizard: the next button walks the content from table selection to mapping,
 * screens and scripts, and the back button walks the same chain in reverse. Every move is gated by
 * commit() on the panel now shown, all state lives on the owner page, and forward moves hand each
 * panel's result to the following one.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.vaadin.ui.Button;

import java.util.List;

/**
 * Shared by the back and next buttons, which are told apart by event source. Each step pair swaps
 * the component in the layout and sets activatePanel.
 */
class NavigationClickListener implements Button.ClickListener {

    final GenerateModelFromDbPage owner;

    NavigationClickListener(GenerateModelFromDbPage owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // A false commit cancels the whole click: no panel swap, no activate() and no help-context
        // event.
        if (!owner.activatePanel.commit())
            return;

        Button source = event.getButton();
        if (source == owner.nextBtn) {
            if (owner.activatePanel == owner.selectTablesForMappingPanel) {
                owner.getContent().removeComponent(owner.selectTablesForMappingPanel);
                owner.getContent().addComponent(owner.mappingPanel);
                owner.activatePanel = owner.mappingPanel;

                // Set after the swap, so the mapping panel gets the entities chosen on the table
                // step on every forward move.
                owner.mappingPanel.setMappedEntities(owner.selectTablesForMappingPanel.getMappedEntities());
                owner.backBtn.setVisible(true);

            } else if (owner.activatePanel == owner.mappingPanel) {
                List mappableEntities = owner.mappingPanel.getSuccessfulMappedEntities();
                // Only successfully mapped entities count toward the limit; for 5 of them
                // canAddNewEntities(5) is asked, and a refusal returns before the swap, leaving
                // the user on the mapping step.
                boolean isOutOfLimits = !owner.subscriptionUtils.canAddNewEntities(mappableEntities.size());
                if (isOutOfLimits)
                    return;

                owner.getContent().removeComponent(owner.mappingPanel);
                owner.getContent().addComponent(owner.screensPanel);
                owner.activatePanel = owner.screensPanel;

                owner.screensPanel.setEntities(mappableEntities);

            } else if (owner.activatePanel == owner.screensPanel) {
                owner.getContent().removeComponent(owner.screensPanel);
                owner.getContent().addComponent(owner.scriptsPanel);
                owner.activatePanel = owner.scriptsPanel;

                owner.scriptsPanel.setMappedEntities(owner.screensPanel.getMappedEntities());

                // The last step replaces next with save and the two script-run buttons; the back
                // branch from scripts reverses exactly these four flags.
                owner.nextBtn.setVisible(false);
                owner.saveBtn.setVisible(true);
                owner.runAllScriptsBtn.setVisible(true);
                owner.runScriptBtn.setVisible(true);
            }
        } else if (source == owner.backBtn) {
            // Backward moves hand no data back; they only swap panels and button visibility.
            if (owner.activatePanel == owner.mappingPanel) {
                owner.getContent().removeComponent(owner.mappingPanel);
                owner.getContent().addComponent(owner.selectTablesForMappingPanel);
                owner.activatePanel = owner.selectTablesForMappingPanel;

                owner.backBtn.setVisible(false);

            } else if (owner.activatePanel == owner.screensPanel) {
                owner.getContent().removeComponent(owner.screensPanel);
                owner.getContent().addComponent(owner.mappingPanel);
                owner.activatePanel = owner.mappingPanel;

            } else if (owner.activatePanel == owner.scriptsPanel) {
                owner.getContent().removeComponent(owner.scriptsPanel);
                owner.getContent().addComponent(owner.screensPanel);
                owner.activatePanel = owner.screensPanel;

                owner.nextBtn.setVisible(true);
                owner.saveBtn.setVisible(false);
                owner.runAllScriptsBtn.setVisible(false);
                owner.runScriptBtn.setVisible(false);
            }
        }
        // Reached after any branch, and also when the clicked button matched no step, in which
        // case the current panel is simply activated again.
        owner.activatePanel.activate();
        owner.postHelpContextChangeEvent();
    }
}
