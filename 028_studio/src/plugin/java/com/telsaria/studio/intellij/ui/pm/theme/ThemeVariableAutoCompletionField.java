/*
 * A text field with auto-completion where, once an action listener is set, pressing Enter fires
 * that listener with an ACTION_PERFORMED event. The Enter key is then reported as handled on both
 * press and release, so the event fires once per press.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.intellij.openapi.project.Project;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.ui.TextFieldWithAutoCompletionListProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThemeVariableAutoCompletionField extends TextFieldWithAutoCompletion<String> {

    private ActionListener actionListener;

    public ThemeVariableAutoCompletionField(@Nullable Project project, @NotNull TextFieldWithAutoCompletionListProvider<String> provider, boolean value) {
        // The boolean is passed on as the superclass's completion-hint flag, and the initial text
        // is null.
        super(project, provider, value, null);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }


    @Override
    protected boolean processKeyBinding(KeyStroke stroke, KeyEvent event, int condition, boolean pressed) {
        // With no listener set, Enter is treated like any other key and this method returns false
        // without consulting the superclass bindings.
        if (actionListener != null && event.getKeyCode() == KeyEvent.VK_ENTER) {
            if (pressed) {
                actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            }
            return true;
        } else {
            return false;
        }
    }
}
