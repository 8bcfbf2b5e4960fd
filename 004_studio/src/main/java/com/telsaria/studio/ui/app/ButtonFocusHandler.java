/*
 * Gives a dialog's buttons keyboard navigation. As a Vaadin action handler it offers left and
 * right arrow, Tab and Shift+Tab shortcuts, and moves focus through the given buttons in order,
 * wrapping at either end. OptionDialog installs it only when there is at least one button and no
 * component layout. Its display method focuses the first button, which matches this handler's
 * starting index of zero.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Button;

class ButtonFocusHandler implements Action.Handler {

    private static final long serialVersionUID = 2595887611193677629L;
    private final ShortcutAction leftAction;
    private final ShortcutAction rightAction;
    private final ShortcutAction nextAction;
    private final ShortcutAction prevAction;
    private final ShortcutAction[] actions;
    /**
     * Index of the button this handler last focused. Only handleAction changes it, so focus moved
     * another way is not reflected here.
     */
    private int focusIndex;
    private Button[] buttons;

    final OptionDialog owner;

    /**
     * Constructs new instance of button focus handler for the specified dialog
     * instance.
     * 
     * @param d
     *            the option dialog
     * @param b
     *            buttons to navigate through when left, right, tab or
     *            shift+tab.
     */
    public ButtonFocusHandler(OptionDialog d, Button[] b) {
        owner = d;
        leftAction = new ShortcutAction("left", KeyCode.ARROW_LEFT, null);
        rightAction = new ShortcutAction("right", KeyCode.ARROW_RIGHT, null);
        nextAction = new ShortcutAction("next", KeyCode.TAB, null);
        // Same key as nextAction but with Shift held, so Shift+Tab moves backwards while plain Tab
        // moves forwards.
        prevAction = new ShortcutAction("prev", KeyCode.TAB, new int[] { ModifierKey.SHIFT });
        actions = new ShortcutAction[] { leftAction, rightAction, nextAction, prevAction };
        focusIndex = 0;
        buttons = b;
    }

    public Action[] getActions(Object target, Object sender) {
        return actions;
    }

    public void handleAction(Action action, Object sender, Object target) {
        int min = 0;
        // Needs at least one button. Example with three buttons: at index 0, left or Shift+Tab
        // focuses index 2; at index 2, right or Tab focuses index 0.
        int max = buttons.length - 1;
        if (action == leftAction || action == prevAction) {
            if (focusIndex == min) {
                focusButton(max);
            } else {
                focusButton(focusIndex - 1);
            }
        } else if (action == rightAction || action == nextAction) {
            if (focusIndex == max) {
                focusButton(min);
            } else {
                focusButton(focusIndex + 1);
            }
        }
    }

    private void focusButton(int i) {
        focusIndex = i;
        buttons[i].focus();
    }
}
