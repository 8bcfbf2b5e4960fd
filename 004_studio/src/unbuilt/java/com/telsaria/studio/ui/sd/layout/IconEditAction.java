/*
 * Button action behind the icon field's ellipsis button. It asks the IconEditor bean to edit icons
 * of the screen's module into the given field, opens its window only when editIcons returns true,
 * and ignores the property name.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.common.ButtonAction;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

class IconEditAction implements ButtonAction {
    final LocalizableTextField iconField;
    final TabularPropertiesEditor editor;

    IconEditAction(TabularPropertiesEditor tabularPropertiesEditor, LocalizableTextField field) {
        editor = tabularPropertiesEditor;
        iconField = field;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String propertyName) {
        IconEditor iconEditor = editor.app.getBean(IconEditor.class);
        if (iconEditor.editIcons(editor.tools.getScreen().getModule(), iconField)) {
            editor.app.showWindow(iconEditor);
        }
    }
}
