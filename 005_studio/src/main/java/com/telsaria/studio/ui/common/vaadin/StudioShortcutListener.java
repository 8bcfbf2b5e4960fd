/*
 * A shortcut listener that runs its action only when the component that received the shortcut has
 * the same top-level Window or UI as the source component. This lets the same shortcut be
 * registered in several open dialogs and run only in the one where the key was pressed. Subclasses
 * put their behaviour in handleActionWithCorrectTopLevelComponent.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

/**
 * Shortcut listener which works properly for several dialogs
 */
public abstract class StudioShortcutListener extends ShortcutListener {
    private final Component source;

    public StudioShortcutListener(String caption, Component source, int keyCode, int... modifierKeys) {
        super(caption, keyCode, modifierKeys);
        this.source = source;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        // Targets that are not components are ignored, so the action never runs for them.
        if (target instanceof Component) {
            Component targetTopLevelComponent = getTopLevelComponent((Component) target);
            Component sourceTopLevelComponent = getTopLevelComponent(source);
            if (targetTopLevelComponent == sourceTopLevelComponent) {
                handleActionWithCorrectTopLevelComponent(sender, target);
            }
        }
    }

    public abstract void handleActionWithCorrectTopLevelComponent(Object sender, Object target);

    /**
     * Climbs parents until it reaches a Window or UI and returns that. It returns null for a
     * detached component, so two detached components count as matching.
     */
    protected Component getTopLevelComponent(Component component) {
        Component parent = component;
        while (parent != null) {
            if (parent instanceof Window || parent instanceof UI) {
                break;
            }
            parent = parent.getParent();
        }
        return parent;
    }
}
