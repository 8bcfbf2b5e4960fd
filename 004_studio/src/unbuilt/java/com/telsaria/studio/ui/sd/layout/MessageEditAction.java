/*
 * Button action on localizable text fields. It asks the LocMessageEditor bean to edit the message
 * for the clicked property on the current screen, passing the field wrapped in CaptionFieldArgs,
 * and opens the editor window only when editMessage returns true.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.common.ButtonAction;
import com.telsaria.studio.ui.common.CaptionFieldArgs;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

class MessageEditAction implements ButtonAction {
    final LocalizableTextField field;
    final TabularPropertiesEditor editor;

    MessageEditAction(TabularPropertiesEditor tabularPropertiesEditor, LocalizableTextField field) {
        editor = tabularPropertiesEditor;
        this.field = field;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String propertyName) {
        LocMessageEditor locMessageEditor = editor.app.getBean(LocMessageEditor.class);
        if (locMessageEditor.editMessage(editor.tools.getScreen(), propertyName, new CaptionFieldArgs(field))) {
            editor.app.showWindow(locMessageEditor);
        }
    }
}
