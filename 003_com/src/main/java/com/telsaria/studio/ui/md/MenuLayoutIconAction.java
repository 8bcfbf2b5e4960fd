package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.vaadin.ui.Button;

/**
 * Picker action that opens the icon editor, using the app and module held by the layout.
 */
class MenuLayoutIconAction extends AbstractPickerField.Action {

    final AbstractMenuItemLayout layout;
    final PickerField field;

    MenuLayoutIconAction(AbstractMenuItemLayout layout, String caption, PickerField field) {
        super(caption);
        this.layout = layout;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField pickerField) {
        // The layout's app and module are read at click time, not when the action is built.
        IconEditor editor = layout.app.getBean(IconEditor.class);
        // The window is shown only when editIcons returns true.
        if (editor.editIcons(layout.module, field))
            layout.app.showWindow(editor);
    }
}
