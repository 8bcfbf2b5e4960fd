/*
 * Dialog base that places a StudioForm in the main layout and can run an action after a successful
 * commit. Subclasses implement validate, and commit closes the dialog and runs the action only
 * when validate returns true.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

public abstract class FormDialog extends AbstractEditor {
    private Runnable commitAction;

    protected StudioForm form;

    public FormDialog(App app, String caption) {
        super(app, caption);
    }

    @Override
    protected void initContentLayout(VerticalLayout mainLayout, HorizontalLayout buttonsPanel) {
        form = new StudioForm();
        mainLayout.addComponent(form);
        mainLayout.setExpandRatio(form, 1);
        // The parent is called after the form is added, so anything it adds to mainLayout comes
        // after the form.
        super.initContentLayout(mainLayout, buttonsPanel);
    }

    public void setCommitAction(Runnable commitAction) {
        this.commitAction = commitAction;
    }

    protected abstract boolean validate();

    @Override
    protected void commit() {
        if (validate()) {
            // The dialog is closed before the action runs; when validation fails, neither happens.
            close();
            if (commitAction != null) {
                commitAction.run();
            }
        }
    }
}
