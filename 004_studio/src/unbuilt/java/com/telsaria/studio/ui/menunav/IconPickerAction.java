/*
 * Picker action that opens the icon editor for the owning layout's project, bound to the given
 * field, and shows that editor window only when editIcons returns true. It keeps the layout and
 * the field so it can reach the app, the project and the target when clicked.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.vaadin.ui.Button;

class IconPickerAction extends PickerField.Action {
    final PickerField field;
    final MenuItemLayout layout;

    IconPickerAction(MenuItemLayout menuItemLayout, String iconAction, PickerField iconContainerField) {
        super(iconAction);
        this.layout = menuItemLayout;
        this.field = iconContainerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, final PickerField source) {
        IconEditor iconSelector = layout.app.getBean(IconEditor.class);
        if (iconSelector.editIcons(layout.project, field)) {
            layout.app.showWindow(iconSelector);
        }
    }
}
