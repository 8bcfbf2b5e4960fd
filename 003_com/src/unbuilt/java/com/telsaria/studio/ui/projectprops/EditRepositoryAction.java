/*
 * A picker action that opens a managed repositories editor for the picker's repository list.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ManagedRepositoriesEditor;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField.Action;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button.ClickEvent;

class EditRepositoryAction extends Action {

    final RepositoryPickerField picker;

    public EditRepositoryAction(RepositoryPickerField picker) {
        // The action is registered under the picker's EDIT_REPO_ACTION id.
        super(RepositoryPickerField.EDIT_REPO_ACTION);
        this.picker = picker;
        setIcon(FontAwesome.GEARS);
    }

    @Override
    protected void actionPerformed(ClickEvent event, AbstractPickerField pickerField) {
        // A new editor is built on every click and bound to this picker through bindRepositories,
        // then opened as a window by the picker's app.
        ManagedRepositoriesEditor editor = new ManagedRepositoriesEditor(picker.app);
        editor.bindRepositories(picker);
        picker.app.openWindow(editor);
    }

}
