/*
 * Handles a click on a create button of the template browse screen. Only when the screen's commit
 * returns true does it record the page commit with the project bean and the screen name, then
 * apply the template and commit local changes, in that order.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class CreateTemplateClickListener implements Button.ClickListener {

    final boolean openAfterCreate;
    final TemplateBrowse screen;

    CreateTemplateClickListener(TemplateBrowse templateBrowseScreen, boolean openAfterCreate) {

        this.screen = templateBrowseScreen;
        this.openAfterCreate = openAfterCreate;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (screen.commit()) {
            screen.statManager.onPageCommit(
                    screen.app.getBean(Project.class),
                    screen.getName());
            screen.applyTemplate(openAfterCreate);
            screen.commitLocalChanges();
        }
    }
}
