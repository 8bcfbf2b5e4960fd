/*
 * OK button handler. It ignores keyboard clicks during disposal and, when canSave allows, saves
 * the model, calls afterSave(true) and publishes the save event.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class OkButtonListener implements Button.ClickListener {
    final AbstractPage page;

    OkButtonListener(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (page.isKeyboardClick(event) && page.app.isDisposing()) {
            return;
        }

        if (page.canSave()) {
            page.modelPersister.save(page.app.getBean(Project.class), page.getPageId());
            page.afterSave(true);

            page.publishSaveEvent();
        }
    }
}
