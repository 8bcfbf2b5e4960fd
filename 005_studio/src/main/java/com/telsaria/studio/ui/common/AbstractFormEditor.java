/*
 * Form-based editor that places a StudioForm above the button row and lets it take all spare
 * height. On commit it runs the subclass's preCommit check. Only when that returns true does it
 * close the window and then run the optional after-commit callback.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractFormEditor extends AbstractEditor {

    private Runnable afterCommitAction;

    protected StudioForm form;

    public AbstractFormEditor(App app, String caption) {
        super(app, caption);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        form = new StudioForm();
        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1);
        // Calling super after adding the form puts the button row below it.
        super.initContentLayout(contentLayout, bottomLayout);
    }

    public void setAfterCommitAction(Runnable afterCommitAction) {
        this.afterCommitAction = afterCommitAction;
    }

    protected abstract boolean preCommit();

    @Override
    protected void commit() {
        if (preCommit()) {
            close();
            if (afterCommitAction != null) {
                afterCommitAction.run();
            }
        }
    }
}
