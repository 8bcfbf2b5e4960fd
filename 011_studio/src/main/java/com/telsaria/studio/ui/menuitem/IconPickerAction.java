/*
 * Provides the picker-field action that opens the icon editor for a menu item's icon field. On
 * click it fetches an IconEditor from the app and asks it to prepare editing for the module and
 * the field. It shows the editor as a window only when that call returns true.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.AbstractItemPropertiesPanel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.vaadin.ui.Button;

class IconPickerAction extends AbstractPickerField.Action {
    final AbstractItemPropertiesPanel owner;
    final App app;
    final Module context;
    final PickerField field;

    IconPickerAction(AbstractItemPropertiesPanel owner, String caption, App app, Module context, PickerField field) {
        super(caption);
        this.owner = owner;
        this.app = app;
        this.context = context;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField source) {
        IconEditor editor = app.getBean(IconEditor.class);
        // If editIcons returns false, nothing is shown and the click has no visible effect.
        if (editor.editIcons(context, field)) {
            app.showWindow(editor);
        }
    }

}
