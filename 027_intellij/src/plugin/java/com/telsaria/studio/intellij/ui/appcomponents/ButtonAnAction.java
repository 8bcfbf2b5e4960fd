package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

/**
 * A popup menu action that clicks the selected cells' buttons; it is named after the first one.
 */
class ButtonAnAction extends AnAction {
    private final JButton[] myButtons;

    ButtonAnAction(@NotNull JButton... buttons) {
        super(buttons[0].getText());
        myButtons = buttons;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        for (JButton button : myButtons) {
            button.doClick();
        }
    }
}
