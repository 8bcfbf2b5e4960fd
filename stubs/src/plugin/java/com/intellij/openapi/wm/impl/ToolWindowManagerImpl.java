// Stand-in for IntelliJ's com.intellij.openapi.wm.impl.ToolWindowManagerImpl (not in kotlin-compiler): the project's tool windows by id; each change of one is told to the project's ToolWindowManagerListener.TOPIC.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * canCloseContent and secondary are ignored here, unlike IntelliJ, which uses them for closable
 * contents and the window's place on its side.
 */
public class ToolWindowManagerImpl extends ToolWindowManager {
    private final Project project;
    private final Map<String, ToolWindowImpl> windows = new LinkedHashMap<>();

    public ToolWindowManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public synchronized ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
                                                      boolean secondary) {
        if (windows.containsKey(id)) {
            throw new IllegalArgumentException("window with id=\"" + id + "\" is already registered");
        }
        ToolWindowImpl window = new ToolWindowImpl(this, id, anchor);
        windows.put(id, window);
        stateChanged();
        return window;
    }

    @Override
    public synchronized ToolWindow getToolWindow(String id) {
        return windows.get(id);
    }

    void stateChanged() {
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged();
    }
}
