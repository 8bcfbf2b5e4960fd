/*
 * Shortcut action that moves the owning palette's selection one template up. The action name,
 * scope container, key code and modifiers go straight to StudioShortcutListener.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.vaadin.ui.Component;

class PreviousShortcutListener extends StudioShortcutListener {
    final PaletteTemplatesLayout owner;

    PreviousShortcutListener(PaletteTemplatesLayout owner, String action, Component container, int keyCode, int... modifiers) {
        super(action, container, keyCode, modifiers);
        this.owner = owner;
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
        owner.selectPreviousTemplate();
    }
}
