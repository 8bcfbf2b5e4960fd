/*
 * Handles the Escape key for the target component: a component palette search field is emptied,
 * and a text field whose grandparent is a SizeTextField is reset to "auto". Any other target is
 * left unchanged.
 */
package com.telsaria.studio.ui.sd.layout.shortcuts;

import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.telsaria.studio.ui.sd.layout.ComponentPalette;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

public class EscShortcut extends StudioShortcutListener {

    public EscShortcut(Component source) {
        super("Empty", source, KeyCode.ESCAPE);
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
        Component component = (Component) target;
        if (component instanceof ComponentPalette.SearchField) {
            ComponentPalette.SearchField field = (ComponentPalette.SearchField) target;
            field.setValue("");
            return;
        }
        // The parent is checked for null before reading its parent. Only the grandparent's type is
        // tested, and the cast below relies on that target being a TextField.
        if (component.getParent() != null && component.getParent().getParent() instanceof SizeTextField) {
            TextField field = (TextField) target;
            field.setValue("auto");
        }
    }
}
