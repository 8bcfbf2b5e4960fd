/*
 * Handles a page's Apply click: when canSave allows, it reports no changes or saves the edited
 * item through itemStore, then calls finishSave(false) so the page stays open.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class ApplyClickListener implements Button.ClickListener {

    final AbstractPage page;

    ApplyClickListener(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // A Shift+Enter press is ignored while a modal window is open.
        if (page.isKeyboardClick(event) && page.app.hasModalWindows()) return;

        if (page.canSave()) {
            if (page.hasUnsavedChanges()) {
                page.showNoChanges();
            } else {
                page.itemStore.save(page.app.findBean(Project.class), page.getEditedItem());
                page.finishSave(false);
                page.openHelp();
            }
        }
    }
}
