package com.telsaria.studio.ui;

import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Component;

class OpenInIdeShortcut extends StudioShortcutListener {
    final AbstractPage page;

    public OpenInIdeShortcut(AbstractPage page, Component component) {
        super("Open in IDE", component, ShortcutAction.KeyCode.I, ShortcutAction.ModifierKey.CTRL);
        this.page = page;
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
        page.applyAndOpenInIde();
    }
}
