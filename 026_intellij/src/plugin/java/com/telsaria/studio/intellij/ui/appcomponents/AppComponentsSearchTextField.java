/*
 * Connects the add-ons search field's keys to the completion popup and results card of the current
 * search tab. One key listener on the text editor looks up the controller of uiManager's current
 * search panel on each press, and that panel may be null. While a popup is shown, Enter, Up and
 * Down act on it. Otherwise Enter runs the typed query and Down opens the popup.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.text.StringUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The add-ons dialog's search field: Enter shows the results of the typed query in the current
 * tab's search card, Escape closes the popup, Down opens it.
 */
class AppComponentsSearchTextField extends AbstractAppComponentsSearchTextField {

    AppComponentsSearchTextField(@NotNull AppComponentsUiManager uiManager) {
        getTextEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Read on every key press rather than captured once, so a change of current search
                // panel changes which controller the keys reach; it is null when there is no
                // search panel.
                SearchPopupController controller = uiManager.myCurrentSearchPanel == null ? null : uiManager.myCurrentSearchPanel.controller;
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        if (controller != null && controller.isPopupShown()) {
                            controller.selectInPopup();
                        } else if (!StringUtil.isEmptyOrSpaces(getText())) {
                            if (controller != null) {
                                controller.hidePopup();
                            }
                            uiManager.showSearchPanel(getText());
                        }
                        e.consume();
                        break;
                    case KeyEvent.VK_ESCAPE:
                        // Escape and Up are consumed only when they acted on the popup; otherwise
                        // they pass on to other key handlers.
                        if (controller != null && controller.isPopupShown()) {
                            controller.hidePopup();
                            e.consume();
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                        if (controller != null && controller.isPopupShown()) {
                            controller.moveInPopup(1);
                        } else {
                            uiManager.showSearchPopup();
                        }
                        e.consume();
                        break;
                    case KeyEvent.VK_UP:
                        if (controller != null && controller.isPopupShown()) {
                            controller.moveInPopup(-1);
                            e.consume();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
