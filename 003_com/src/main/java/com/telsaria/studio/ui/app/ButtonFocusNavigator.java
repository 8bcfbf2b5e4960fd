/*
 * Moves keyboard focus round-robin across a fixed array of buttons. As a Vaadin action handler it
 * offers four shortcuts: arrow left, arrow right, Tab and Shift+Tab. handleAction steps a stored
 * index back or forward, wrapping at either end, and then focuses the button at the new index.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Button;

class ButtonFocusNavigator implements Action.Handler {

    private static final long serialVersionUID = 2595887611193677629L;

    private final ShortcutAction leftKey;
    private final ShortcutAction rightKey;
    private final ShortcutAction nextKey;
    private final ShortcutAction prevKey;

    private final ShortcutAction[] keys;

    /**
     * Last index focused by this handler. It starts at the first button and changes only in
     * focusButton, so focus moved elsewhere is not tracked.
     */
    private int index = 0;

    private Button[] buttons;

    final OptionsDialog owner;

    public ButtonFocusNavigator(OptionsDialog optionDialog, Button[] buttons) {
        this.owner = optionDialog;

        leftKey = new ShortcutAction("left", KeyCode.ARROW_LEFT, null);
        rightKey = new ShortcutAction("right", KeyCode.ARROW_RIGHT, null);
        nextKey = new ShortcutAction("next", KeyCode.TAB, null);
        prevKey = new ShortcutAction("prev", KeyCode.TAB, new int[]{ModifierKey.SHIFT});
        keys = new ShortcutAction[]{leftKey, rightKey, nextKey, prevKey};
        this.buttons = buttons;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        return keys;
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        int fi = 0;
        int li = buttons.length - 1;

        // Example with three buttons: from index 0, left or Shift+Tab wraps to 2; from index 2,
        // right or Tab wraps to 0.
        if (action == leftKey || action == prevKey) {
            if (index == fi) {
                focusButton(li);
            } else {
                focusButton(index - 1);
            }
        } else if (action == rightKey || action == nextKey) {
            if (index == li) {
                focusButton(fi);
            } else {
                focusButton(index + 1);
            }
        }
    }


    private void focusButton(int index) {
        this.index = index;
        buttons[index].focus();
    }
}
