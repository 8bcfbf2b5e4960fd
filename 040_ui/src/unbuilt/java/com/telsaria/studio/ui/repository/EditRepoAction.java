/*
 * Picker action, registered under the picker's edit action name with a gears icon, that opens a
 * repository editor for the field it belongs to.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

class EditRepoAction extends AbstractPickerField.Action {

    final RepositoryPickerField picker;

    public EditRepoAction(RepositoryPickerField picker) {
        super(RepositoryPickerField.EDIT_REPO_ACTION);
        this.picker = picker;
        setIcon(FontAwesome.GEARS);
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        // A fresh editor is built on each click from the picker's own app and messages, then bound
        // to the picker itself before it is shown.
        RepositoryEditor repositoryEditor = new RepositoryEditor(picker.app, picker.messages);
        repositoryEditor.bindRepository(picker);
        picker.app.showWindow(repositoryEditor);
    }
}
