// Stand-in for IntelliJ's com.intellij.ui.components.labels.SwingActionLink (not in kotlin-compiler): a link
// label with a Swing action's name that performs the action when clicked.
package com.intellij.ui.components.labels;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SwingActionLink extends LinkLabel<Object> {
    public SwingActionLink(Action action) {
        super((String) action.getValue(Action.NAME), null);
        setListener((source, data) -> action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                (String) action.getValue(Action.NAME))), null);
        setEnabled(action.isEnabled());
        action.addPropertyChangeListener(e -> setEnabled(action.isEnabled()));
    }
}
