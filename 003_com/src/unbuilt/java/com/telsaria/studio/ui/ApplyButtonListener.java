/*
 * Apply button handler. It ignores keyboard clicks during disposal and saves only when canSave
 * allows. It then calls afterSave(false), which keeps the page open, and publishes the save event.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class ApplyButtonListener implements Button.ClickListener {
    final AbstractPage page;

    ApplyButtonListener(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (page.isKeyboardClick(event) && page.app.isDisposing()) {
            return;
        }
        if (page.canSave()) {
            // A read-only page only shows the no-changes message and saves nothing.
            if (page.isReadOnly()) {
                page.showNoChanges();
                return;
            }

            page.modelPersister.save(page.app.findBean(Project.class), page.getPageId());
            page.afterSave(false);

            page.publishSaveEvent();
        }
    }
}
