/*
 * Runs a commit callback when the watched component loses focus for good, so edits are committed
 * once the user moves to another control.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ComponentFocusCommitListener extends FocusAdapter {

    final Runnable triggerCommit;

    ComponentFocusCommitListener(Runnable triggerCommit) {
        this.triggerCommit = triggerCommit;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Temporary focus loss, such as a popup opening or another window taking focus, is ignored
        // so the edit is not committed early.
        if (!e.isTemporary()) {
            triggerCommit.run();
        }
    }
}
