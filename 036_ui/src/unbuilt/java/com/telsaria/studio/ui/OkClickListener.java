/*
 * Handles a page's OK click: when canSave allows, it saves the edited item through itemStore,
 * calls finishSave with closePage true, opens help and returns focus to the main view.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class OkClickListener implements Button.ClickListener {

    final AbstractPage page;

    OkClickListener(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // A Ctrl+Enter press is ignored while a modal window is open.
        if (page.isKeyboardClick(event) && page.app.hasModalWindows()) return;

        if (page.canSave()) {
            page.itemStore.save(page.app.getBean(Project.class), page.getEditedItem());
            page.finishSave(true);
            page.openHelp();
            page.focusMainView();
        }
    }
}
