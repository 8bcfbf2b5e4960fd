// Stand-in for IntelliJ's com.intellij.openapi.wm.WindowManager (not in kotlin-compiler): the frames of the projects; the host shows none, so a project has no frame or status bar, and dialogs take the active window as parent.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

public abstract class WindowManager {
    private static final WindowManagerEx INSTANCE = new WindowManagerEx() {
        @Override
        public IdeFrameImpl getFrame(Project project) {
            return null;
        }
    };

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public IdeFrame getIdeFrame(Project project) {
        return null;
    }

    public StatusBar getStatusBar(Project project) {
        return null;
    }

    public Window suggestParentWindow(Project project) {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
