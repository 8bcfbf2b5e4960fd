/*
 * Button listener that hands the presenter's own confirmDialog field back to
 * presenter.openConfirmDialog, whatever button event arrives.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class ConfirmDialogButtonListener implements Button.ClickListener {

    final ToolsPanel presenter;

    ConfirmDialogButtonListener(ToolsPanel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        presenter.openConfirmDialog(presenter.confirmDialog);
    }
}
