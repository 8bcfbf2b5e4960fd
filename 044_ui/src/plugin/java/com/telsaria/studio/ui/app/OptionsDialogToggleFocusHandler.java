/*
 * Keyboard handler that moves focus around a fixed array of dialog buttons and wraps at both ends.
 * Left arrow and Shift+Tab step back, while right arrow and Tab step forward. The handler keeps
 * its own index of the focused button, starting at 0, and only its own moves change that index, so
 * focus moved any other way is not reflected in it.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Button;

class OptionsDialogToggleFocusHandler implements Action.Handler {

    private static final long serialVersionUID = 2595887611193677629L;
    private final ShortcutAction LEFT = new ShortcutAction("left", KeyCode.ARROW_LEFT, null);
    private final ShortcutAction RIGHT = new ShortcutAction("right",KeyCode.ARROW_RIGHT, null);
    private final ShortcutAction NEXT = new ShortcutAction("next",KeyCode.TAB, null);
    private final ShortcutAction PREV = new ShortcutAction("prev",KeyCode.TAB, new int[]{ModifierKey.SHIFT});
    private final ShortcutAction[] acs =  { LEFT, RIGHT, NEXT, PREV };
    private int focusedIdx = 0;
    private Button[] buttons;
    final OptionsDialog dialog;

    public OptionsDialogToggleFocusHandler(OptionsDialog dialog, Button[] buttons) {
        this.dialog = dialog;
        this.buttons = buttons;
    }

    /**
     * The same four shortcuts are returned whatever the target and sender are.
     */
    public Action[] getActions(Object target, Object sender) {
        return acs;
    }


    public void handleAction(Action action, Object sender, Object target) {

        int firstIdx = 0;
        int lastIdx = buttons.length - 1;
        // Stepping back from index 0 wraps to the last button; with three buttons, 0 goes to 2.
        if (action == LEFT || action == PREV){
            if (focusedIdx == firstIdx) {
                toggleFocus(lastIdx);
            } else {
                toggleFocus(focusedIdx - 1);
            }
        } else if (action == RIGHT || action == NEXT) {
            // Stepping forward from the last index wraps to 0; with three buttons, 2 goes to 0.
            if (focusedIdx == lastIdx) {
                toggleFocus(firstIdx);
            } else {
                toggleFocus(focusedIdx + 1);
            }
        }
    }

    private void toggleFocus(int idx) {
        this.focusedIdx = idx;
        buttons[idx].focus();
    }
}
