// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.JBPopup (not in kotlin-compiler): a popup window
// holding a component, shown at a point, under a component, or where the action was invoked.
package com.intellij.openapi.ui.popup;

import java.awt.Component;

import javax.swing.JComponent;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;

public interface JBPopup extends Disposable {
    void show(RelativePoint point);

    void showUnderneathOf(Component component);

    void showInCenterOf(Component component);

    void showInBestPositionFor(DataContext dataContext);

    void showInBestPositionFor(Editor editor);

    JComponent getContent();

    void cancel();
}
