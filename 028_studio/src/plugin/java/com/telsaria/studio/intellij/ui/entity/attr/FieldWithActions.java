/*
 * Wraps an input component in a panel and places small toolbar-style buttons for attached actions
 * beside it on one row, with the field taking the spare width. Buttons are kept in a map by action
 * id so callers can look one up later. Enabling or disabling the panel passes that state on to the
 * field and to every button.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.ui.layout.migLayout.patched.MigLayout;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.Nullable;

public class FieldWithActions<F extends JComponent> extends JPanel {

    private F field;
    private Map<String, ActionButton> actionButtons = new HashMap<>();

    public FieldWithActions(F field, FieldAction... actions) {
        // Zero insets and noGrid put the field and the buttons on one flowing row; hideMode 3
        // makes hidden components take no space.
        super(new MigLayout(new LC().insets("0px").fill().hideMode(3).noGrid()));
        this.field = field;
        // The field's higher grow priority means it absorbs extra width before the buttons do.
        add(field, new CC().growX().growPrio(200));
        for (FieldAction action : actions) {
            addAction(action);
        }
    }

    public F getField() {
        return field;
    }

    public void addAction(FieldAction action) {
        ActionButton actionButton = new ActionButton(action, action.getTemplatePresentation(), "ActionField",
                ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE);
        add(actionButton, new CC().gap("2px"));
        // If a second action has the same id, it replaces the earlier button in the map, though
        // both buttons stay in the panel.
        actionButtons.put(action.getId(), actionButton);
    }

    @Nullable
    public ActionButton getActionButton(String id) {
        return actionButtons.get(id);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the field and the buttons change state; the panel's own enabled flag is not
        // updated.
        field.setEnabled(enabled);
        actionButtons.values().forEach(actionButton -> actionButton.setEnabled(enabled));
    }

    public static abstract class FieldAction extends AnAction {

        private String id;

        public FieldAction(String id, String text, Icon icon) {
            // Given AnAction's (text, description, icon) order, the supplied text becomes the
            // description and the display text is null.
            super(null, text, icon);
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
