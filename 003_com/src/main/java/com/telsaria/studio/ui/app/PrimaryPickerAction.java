/*
 * Lets the user browse for a folder to fill the settings layout's javaHomeField. Each click builds
 * a new FolderBrowseWindow from the layout's msg, app and config. It shows the window through
 * app.showWindow and attaches a PrimaryPickerSelectListener that copies the selection on OK.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.projectprops.FolderBrowseWindow;
import com.telsaria.studio.ui.projectprops.SelectionUpdateListener;
import com.vaadin.ui.Button;

class PrimaryPickerAction extends AbstractPickerField.Action {
    final SettingsLayout owner;

    PrimaryPickerAction(SettingsLayout settingsLayout, String caption) {
        super(caption);
        this.owner = settingsLayout;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        final FolderBrowseWindow dialog = new FolderBrowseWindow(owner.msg, owner.app, owner.config);
        dialog.setSelectionListener(new SelectionUpdateListener(dialog, "<none>"));
        owner.app.showWindow(dialog);
        dialog.addOkClickListener(new PrimaryPickerSelectListener(this, dialog));
    }
}
