// Stand-in for IntelliJ's com.intellij.openapi.wm.StatusBar (not in kotlin-compiler): a frame's status bar; the callers place popups at its component.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface StatusBar {
    JComponent getComponent();
}
