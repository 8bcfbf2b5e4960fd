/*
 * Moves the wizard page between its four steps for both Next and Back, swapping the panel in
 * contentLayout, updating currentStep and toggling buttons. Each forward move hands data on:
 * imported tables go to mapping, mappable tables to screens, and screen tables to scripts.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;

import com.telsaria.studio.common.model.TableInfo;
import com.vaadin.ui.Button;

import java.util.List;

class NavigationListener implements Button.ClickListener {
    final GenerateModelFromDbPage page;

    NavigationListener(GenerateModelFromDbPage generateModelFromDbPage) {
        this.page = generateModelFromDbPage;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Validation runs before the button is checked, so even Back is refused while the current
        // step is invalid.
        if (!page.currentStep.validate())
            return;

        Button button = event.getButton();
        if (button == page.nextButton) {
            if (page.currentStep == page.selectTablesLayout) {
                page.contentLayout.removeComponent(page.selectTablesLayout);
                page.contentLayout.addComponent(page.mappingLayout);
                page.currentStep = page.mappingLayout;
                page.mappingLayout.setTables(page.selectTablesLayout.getImportedTables());
                page.backButton.setVisible(true);
            } else if (page.currentStep == page.mappingLayout) {
                List<TableInfo> tables = page.mappingLayout.getMappableTables();
                // If the validator rejects the table count, the click ends here and the mapping
                // step stays shown without being activated again.
                if (!page.selectionValidator.checkTableCount(tables.size()))
                    return;
                page.contentLayout.removeComponent(page.mappingLayout);
                page.contentLayout.addComponent(page.screensLayout);
                page.currentStep = page.screensLayout;
                page.screensLayout.setTables(tables);
            } else if (page.currentStep == page.screensLayout) {
                page.contentLayout.removeComponent(page.screensLayout);
                page.contentLayout.addComponent(page.scriptsLayout);
                page.currentStep = page.scriptsLayout;
                page.scriptsLayout.setTables(page.screensLayout.getTables());
                // The scripts step replaces Next with Save and the two script buttons; going back
                // from scripts reverses this.
                page.nextButton.setVisible(false);
                page.saveButton.setVisible(true);
                page.runAllScriptsButton.setVisible(true);
                page.runScriptButton.setVisible(true);
            }
        } else if (button == page.backButton) {
            if (page.currentStep == page.mappingLayout) {
                page.contentLayout.removeComponent(page.mappingLayout);
                page.contentLayout.addComponent(page.selectTablesLayout);
                page.currentStep = page.selectTablesLayout;
                // Only the first step hides Back; moving back to mapping or screens leaves it
                // visible.
                page.backButton.setVisible(false);
            } else if (page.currentStep == page.screensLayout) {
                page.contentLayout.removeComponent(page.screensLayout);
                page.contentLayout.addComponent(page.mappingLayout);
                page.currentStep = page.mappingLayout;
            } else if (page.currentStep == page.scriptsLayout) {
                page.contentLayout.removeComponent(page.scriptsLayout);
                page.contentLayout.addComponent(page.screensLayout);
                page.currentStep = page.screensLayout;
                page.nextButton.setVisible(true);
                page.saveButton.setVisible(false);
                page.runAllScriptsButton.setVisible(false);
                page.runScriptButton.setVisible(false);
            }
        }

        // Whichever branch ran, the current step, possibly unchanged, is activated again and its
        // help key published again.
        page.currentStep.activate();
        page.publishStep();
    }
}
