/*
 * Runs a commit callback when the watched field loses focus for good; JFormHelper attaches it to
 * EditorTextField editors.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FieldFocusCommitListener extends FocusAdapter {

    final Runnable triggerCommit;

    FieldFocusCommitListener(Runnable triggerCommit) {
        this.triggerCommit = triggerCommit;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Temporary focus loss is skipped so that brief switches to a popup or another window do
        // not commit a half-finished value.
        if (!e.isTemporary()) {
            triggerCommit.run();
        }
    }
}
