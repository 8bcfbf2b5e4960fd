/*
 * Click handler that saves an editor's settings and content, but only when the presenter allows
 * saving.
 */
package com.telsaria.studio.ui.palette.template;

import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class SaveClickListener implements Button.ClickListener {
    final boolean closeAfterSave;
    final EditorPresenter presenter;

    SaveClickListener(EditorPresenter presenter, boolean closeAfterSave) {
        this.presenter = presenter;
        this.closeAfterSave = closeAfterSave;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // If canSave is false the click does nothing. Otherwise the project settings are written
        // first, then the editor saves and may close, and finally onSaved is called.
        if (presenter.canSave()) {
            presenter.modelSaver.saveSettings(presenter.beanLocator.getBean(Project.class), presenter.getSettings());
            presenter.save(closeAfterSave);
            presenter.onSaved();
        }
    }
}
