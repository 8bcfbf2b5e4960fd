// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.Balloon (not in kotlin-compiler): a message
// bubble; on this host its text goes to the log.
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

public interface Balloon extends Disposable {
    enum Position {
        below, above, atLeft, atRight
    }

    void show(RelativePoint target, Position preferredPosition);

    void showInCenterOf(JComponent component);

    void hide();
}
