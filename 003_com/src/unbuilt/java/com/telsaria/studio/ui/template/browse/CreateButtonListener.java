/*
 * Click handler for a TemplateBrowseScreen create button, carrying whether the created template
 * should also be opened.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class CreateButtonListener implements Button.ClickListener {

    final boolean openAfterCreate;
    final TemplateBrowseScreen browser;

    CreateButtonListener(TemplateBrowseScreen browser, boolean openAfterCreate) {
        this.browser = browser;
        this.openAfterCreate = openAfterCreate;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Nothing happens unless canSave passes. Then the project is saved before createTemplate
        // runs, and the save event is published last.
        if (browser.canSave()) {
            browser.modelPersister.save(browser.app.getBean(Project.class), browser.getPageId());
            browser.createTemplate(openAfterCreate);
            browser.publishSaveEvent();
        }
    }
}
