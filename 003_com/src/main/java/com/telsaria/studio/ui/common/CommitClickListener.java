/*
 * Button listener that passes a click on to the editor's commit method, so an override such as
 * FormDialog's decides what committing does.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class CommitClickListener implements Button.ClickListener {
    final AbstractEditor dialog;

    CommitClickListener(AbstractEditor dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.commit();
    }
}
