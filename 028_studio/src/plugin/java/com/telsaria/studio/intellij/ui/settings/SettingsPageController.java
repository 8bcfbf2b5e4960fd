/*
 * Provides a base for settings pages whose Swing controls edit a state object. Subclasses attach
 * the shared listeners to their controls, and any event from those controls raises one dirty flag.
 * The IDE then calls apply to validate and copy the controls into the state, or reset to copy the
 * state back; either call clears the flag.
 */
package com.telsaria.studio.intellij.ui.settings;

import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.intellij.openapi.options.Configurable;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.Nullable;

/**
 * Marks the page as modified when any of the provided listeners fires.
 * Implements {@link #apply()}, {@link #reset()} and {@link #isModified()}
 * by saving to and loading from the state.
 */
public abstract class SettingsPageController<State> implements Configurable {
    protected final ActionListener modifyListener = event -> isModified = true;
    /**
     * The cast gives the lambda a single-method target type, since DocumentListener itself
     * declares three methods; every document event sets the flag.
     */
    protected final DocumentListener documentListener = (DocumentAdapter) event -> isModified = true;
    protected final ChangeListener changeListener = event -> isModified = true;
    protected boolean isModified = false;

    /**
     * A null state makes apply and reset skip the copy, but they still clear the flag.
     */
    @Nullable
    protected abstract State getState();

    protected void validate() {}

    protected abstract void saveToState(State state);

    protected abstract void loadFromState(State state);

    protected abstract JComponent getMainPanel();

    @Nullable
    @Override
    public JComponent createComponent() {
        return getMainPanel();
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    @Override
    public void apply() {
        validate();

        State state = getState();
        if (state != null) {
            saveToState(state);
        }

        isModified = false;
    }

    @Override
    public void reset() {
        State state = getState();
        if (state != null) {
            loadFromState(state);
        }
        isModified = false;
    }
}
