/*
 * Picker action, registered under the picker's edit id with a gears icon, that opens a
 * RepositoryWindow2 and hands it the picker this action was built with.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

class EditRepositoryAction extends AbstractPickerField.Action {
    final RepositoryPicker picker;

    public EditRepositoryAction(RepositoryPicker picker) {
        super(RepositoryPicker.EDIT_ACTION_ID);
        this.picker = picker;
        setIcon(FontAwesome.GEARS);
    }

    @Override
    protected void actionPerformed(Button.ClickEvent evt, AbstractPickerField pickerField) {
        RepositoryWindow2 window = new RepositoryWindow2(picker.app);
        
        window.setRepository(this.picker);
        picker.app.showWindow(window);
    }
}
