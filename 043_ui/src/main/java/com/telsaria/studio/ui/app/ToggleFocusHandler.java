/*
 * Moves keyboard focus around a fixed row of buttons and wraps at both ends. getActions registers
 * four shortcuts, and handleAction matches the fired action by identity against them. It then
 * calls toggleFocus, which updates the remembered index and focuses that button.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Button;

/**
 * Handles LEFT/RIGHT/TAB arrows.
 */
class ToggleFocusHandler implements Action.Handler {

    private static final long serialVersionUID = 2595887611193677629L;

    private final ShortcutAction LEFT = new ShortcutAction("left", KeyCode.ARROW_LEFT, null);
    private final ShortcutAction RIGHT = new ShortcutAction("right", KeyCode.ARROW_RIGHT, null);
    private final ShortcutAction NEXT = new ShortcutAction("next", KeyCode.TAB, null);
    /**
     * Uses the same key as NEXT; only the SHIFT modifier tells the two apart.
     */
    private final ShortcutAction PREV = new ShortcutAction("prev", KeyCode.TAB, new int[]{ModifierKey.SHIFT});
    //Do not forget to include new action to acs array
    private final ShortcutAction[] acs = new ShortcutAction[]{LEFT, RIGHT, NEXT, PREV};
    /**
     * Changes only through toggleFocus. It starts at 0, which matches OptionsDialog.show focusing
     * its first button.
     */
    private int focusedIdx = 0;

    private Button[] buttons;

    public ToggleFocusHandler(Button[] buttons) {
        this.buttons = buttons;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        return acs;
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        final int FIRST = 0;
        final int LAST = buttons.length-1;
        //Handle LEFT, PREV
        if(action == LEFT || action == PREV) {
            // Wraps backwards: with three buttons and focusedIdx 0, LEFT or Shift+Tab focuses
            // index 2.
            if(focusedIdx == FIRST) {
                toggleFocus(LAST);
            } else {
                toggleFocus(focusedIdx-1);
            }
        }
        //Handle RIGHT, NEXT
        else if (action == RIGHT || action == NEXT){
            // Wraps forwards: with three buttons and focusedIdx 2, RIGHT or Tab focuses index 0.
            if(focusedIdx == LAST) {
                toggleFocus(FIRST);
            } else {
                toggleFocus(focusedIdx+1);
            }
        }
    }

    private void toggleFocus(int to) {
        this.focusedIdx = to;
        this.buttons[to].focus();
    }
}
