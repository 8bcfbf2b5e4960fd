/*
 * A picker action that opens the icon editor for the icon set and picker field fixed at
 * construction. It fetches the editor bean from the app on each click and shows the editor window
 * only when editIcons returns true.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.vaadin.ui.Button;

class PropertiesIconAction extends AbstractPickerField.Action {

    final AbstractItemPropertiesPanel panel;

    final App app;
    final Module iconSet;
    final PickerField field;

    PropertiesIconAction(AbstractItemPropertiesPanel panel, String caption, App app, Module iconSet, PickerField field) {
        super(caption);
        this.panel = panel;
        this.app = app;
        this.iconSet = iconSet;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField pickerField) {
        // Editor lookup happens per click, so the bean the app returns at that moment is the one
        // used.
        IconEditor editor = app.getBean(IconEditor.class);
        if (editor.editIcons(iconSet, field))
            app.showWindow(editor);
    }
}
