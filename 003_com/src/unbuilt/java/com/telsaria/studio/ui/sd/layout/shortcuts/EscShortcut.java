/*
 * Escape shortcut for the layout designer. It clears a search field, and it resets a text field
 * two levels inside a size field to "auto". Other targets are left alone.
 */
package com.telsaria.studio.ui.sd.layout.shortcuts;

import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.telsaria.studio.ui.sd.layout.ComponentPalette.SearchField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

public class EscShortcut extends StudioShortcutListener {

    public EscShortcut(Component component) {
        super("Empty", component, KeyCode.ESCAPE);
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object sender, Object target){
        // The target must be a Component for the parent check. A target whose grandparent is a
        // SizeTextField is cast to TextField.
        if (target instanceof SearchField) {
            ((SearchField) target).setValue("");
        } else if (((Component) target).getParent() != null && ((Component) target).getParent().getParent() instanceof SizeTextField) {
            ((TextField)target).setValue("auto");
        }
    }
}
