// Stand-in for IntelliJ's com.intellij.openapi.wm.ex.WindowManagerEx (not in kotlin-compiler): the window manager's extended interface: a project's frame.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

public abstract class WindowManagerEx extends WindowManager {
    public static WindowManagerEx getInstanceEx() {
        return (WindowManagerEx) getInstance();
    }

    public abstract IdeFrameImpl getFrame(Project project);
}
