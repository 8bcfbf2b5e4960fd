/*
 * Click handler for a page's OK button: it runs the pre-save hook, then saves with closeAfter
 * true.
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
        // нажатие ok через сочетание клавиш не должно срабатывать, если была показана модальная форма
        if (page.isShortcutEvent(event) && page.app.hasModalWindow()) {
            return;
        }
        // Unlike Apply, there is no isUnchanged check, so OK saves and closes even when nothing
        // changed.
        if (page.canSave()) {
            Project project = page.app.getBean(Project.class);
            page.modelSaver.beforeSave(project, page.getPageId());
            page.save(true);
            page.notifyChanged();
        }
    }

}
