/*
 * Lays out a component in a single row, followed by small action buttons, and enables or disables
 * the component and its buttons together. Each button wraps a FieldAction and is kept in a map
 * under that action's id so callers can fetch it later.
 */
package com.telsaria.studio.intellij.util.swing;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.Nullable;

public class SFieldWithActions<F extends JComponent> extends JPanel {

    private F field;
    private Map<String, ActionButton> actionButtons = new HashMap<>();

    public SFieldWithActions(F field, FieldAction... actions) {
        // noGrid puts everything on one line, and hideMode 3 gives hidden components no space.
        super(new StudioMigLayout(new LC()
                .insets("0px")
                .fill()
                .hideMode(3)
                .noGrid()));

        this.field = field;

        // growPrio 200 makes the field, not the buttons, take up extra width.
        add(field, new CC().growX().growPrio(200));

        for (FieldAction action : actions) {
            addAction(action);
        }
    }

    public F getField() {
        return field;
    }

    public void addAction(FieldAction action) {
        ActionButton button = new ActionButton(action, action.getTemplatePresentation(), "ActionField", getButtonMinimumSize());
        add(button, new CC().gap("2px"));
        // An action whose id is already present replaces the map entry, while both buttons stay in
        // the panel.
        actionButtons.put(action.getId(), button);
    }

    protected Dimension getButtonMinimumSize() {
        return ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE;
    }

    @Nullable
    public ActionButton getActionButton(String actionId) {
        return actionButtons.get(actionId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables the field and every registered button with the same flag.
        field.setEnabled(enabled);
        actionButtons.values().forEach(button ->
                button.setEnabled(enabled)
        );
    }

    public abstract static class FieldAction extends AnAction {

        private String id;

        public FieldAction(String id, String text, Icon icon) {
            // AnAction takes text, description and icon in that order, so the given text becomes
            // the description and the display text stays null.
            super(null, text, icon);
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
