// Stand-in for IntelliJ's com.intellij.openapi.wm.IdeFocusManager (not in kotlin-compiler): moves the focus to a component, through Swing.
package com.intellij.openapi.wm;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class IdeFocusManager {
    private static final IdeFocusManager INSTANCE = new IdeFocusManager();

    public static IdeFocusManager getGlobalInstance() {
        return INSTANCE;
    }

    public static IdeFocusManager findInstanceByComponent(Component component) {
        return INSTANCE;
    }

    public void requestFocus(Component component, boolean forced) {
        component.requestFocusInWindow();
    }

    /** Runs once the pending Swing events, focus changes among them, are handled. */
    public void doWhenFocusSettlesDown(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }
}
