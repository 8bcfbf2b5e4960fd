/*
 * Click handler for a page's Apply button: it saves without closing, or shows a no-changes notice
 * when the page reports itself unchanged.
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
        // A Shift+Enter press while a modal window is open is ignored, so it cannot act on the
        // page behind the dialog.
        if (page.isShortcutEvent(event) && page.app.hasModalWindow()) {
            return;
        }
        if (page.canSave()) {
            if (page.isUnchanged()) {
                page.showNoChanges();
            } else {
                Project project = page.app.findBean(Project.class);
                page.modelSaver.beforeSave(project, page.getPageId());
                page.save(false);
                page.notifyChanged();
            }
        }
    }
}
