// Stand-in for IntelliJ's com.intellij.openapi.wm.ToolWindowManager (not in kotlin-compiler): the tool windows of a project, one manager per project (ToolWindowManagerImpl keeps them by id).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl;

public abstract class ToolWindowManager {
    private static final Key<ToolWindowManager> KEY = Key.create("host.toolWindowManager");

    public static ToolWindowManager getInstance(Project project) {
        synchronized (KEY) {
            ToolWindowManager manager = project.getUserData(KEY);
            if (manager == null) {
                manager = new ToolWindowManagerImpl(project);
                project.putUserData(KEY, manager);
            }
            return manager;
        }
    }

    public abstract ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
                                                  boolean secondary);

    public abstract ToolWindow getToolWindow(String id);
}
