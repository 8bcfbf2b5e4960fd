package com.telsaria.studio.ui.generatemodel;

import com.vaadin.ui.Button;

import java.util.List;

/**
 * Shared by the back and next buttons, which are told apart by event source. Each step pair swaps
 * the component in the layout and sets currentPage.
 */
class NavigationClickListener implements Button.ClickListener {

    final GenerateModelFromDbPage owner;

    NavigationClickListener(GenerateModelFromDbPage owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // A page that fails validation keeps the wizard where it is, with no event fired.
        if (!owner.currentPage.validate())
            return;

        Button source = event.getButton();
        if (source == owner.nextButton) {
            if (owner.currentPage == owner.selectTablesPage) {
                owner.contentLayout.removeComponent(owner.selectTablesPage);
                owner.contentLayout.addComponent(owner.mappingPage);
                owner.currentPage = owner.mappingPage;

                owner.mappingPage.setEntities(owner.selectTablesPage.getSelectedTables());
                owner.backButton.setVisible(true);

            } else if (owner.currentPage == owner.mappingPage) {
                List mappableEntities = owner.mappingPage.getMappableEntities();
                // When the mappable entity count is outside the model limit, the wizard stays on
                // mapping.
                boolean isOutOfLimits = !owner.modelLimit.checkLimit(mappableEntities.size());
                if (isOutOfLimits)
                    return;

                owner.contentLayout.removeComponent(owner.mappingPage);
                owner.contentLayout.addComponent(owner.screensPage);
                owner.currentPage = owner.screensPage;

                owner.screensPage.setEntities(mappableEntities);

            } else if (owner.currentPage == owner.screensPage) {
                owner.contentLayout.removeComponent(owner.screensPage);
                owner.contentLayout.addComponent(owner.scriptsPage);
                owner.currentPage = owner.scriptsPage;

                // The scripts step gets its entities from screensPage, not from mappingPage.
                owner.scriptsPage.setEntities(owner.screensPage.getEntities());

                owner.nextButton.setVisible(false);
                owner.saveButton.setVisible(true);
                owner.runAllScriptsButton.setVisible(true);
                owner.runScriptButton.setVisible(true);
            }
        } else if (source == owner.backButton) {
            if (owner.currentPage == owner.mappingPage) {
                owner.contentLayout.removeComponent(owner.mappingPage);
                owner.contentLayout.addComponent(owner.selectTablesPage);
                owner.currentPage = owner.selectTablesPage;

                // Back is hidden on the first step, which also tells saveWithConfirmation and
                // canClose that no entities are pending.
                owner.backButton.setVisible(false);

            } else if (owner.currentPage == owner.screensPage) {
                owner.contentLayout.removeComponent(owner.screensPage);
                owner.contentLayout.addComponent(owner.mappingPage);
                owner.currentPage = owner.mappingPage;

            } else if (owner.currentPage == owner.scriptsPage) {
                owner.contentLayout.removeComponent(owner.scriptsPage);
                owner.contentLayout.addComponent(owner.screensPage);
                owner.currentPage = owner.screensPage;

                owner.nextButton.setVisible(true);
                owner.saveButton.setVisible(false);
                owner.runAllScriptsButton.setVisible(false);
                owner.runScriptButton.setVisible(false);
            }
        }
        // This runs for every validated click, even when no branch matched the current page.
        owner.currentPage.activate();
        owner.fireNavigationEvent();
    }
}
