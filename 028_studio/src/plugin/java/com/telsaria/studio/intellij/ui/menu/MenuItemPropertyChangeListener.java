/*
 * Shared base for the menu panel's veto listeners: a subclass checks the proposed value and, on
 * refusal, restores the component to the old value and throws the veto.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.intellij.openapi.ui.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.VetoableChangeListener;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

abstract class MenuItemPropertyChangeListener<T extends JComponent> implements VetoableChangeListener {
    private T component;
    private BiConsumer<T, String> revertFunction;
    final MenuItemEditPanel panel;

    MenuItemPropertyChangeListener(MenuItemEditPanel panel, JComponent component, BiConsumer<T, String> revertFunction) {
        this.panel = panel;
        // Unchecked cast, so callers must pass a component of type T.
        this.component = (T) component;
        this.revertFunction = revertFunction;
    }

    @Override
    public abstract void vetoableChange(PropertyChangeEvent evt);

    void revert(PropertyChangeEvent ev) {
        // The old value is cast to String before it is handed to the revert function.
        revertFunction.accept(component, (String) ev.getOldValue());
    }

    void warn(String warn) {
        // Every dialog is parented to the panel's screen combo, whichever field failed.
        Messages.showErrorDialog(panel.screenCombo, warn);
    }
}
