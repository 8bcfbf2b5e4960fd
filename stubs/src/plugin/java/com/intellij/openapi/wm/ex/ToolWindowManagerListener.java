// Stand-in for IntelliJ's com.intellij.openapi.wm.ex.ToolWindowManagerListener (not in kotlin-compiler): listens on the project's message bus to tool windows changing (registered, shown, hidden, moved).
package com.intellij.openapi.wm.ex;

import com.intellij.util.messages.Topic;

public interface ToolWindowManagerListener {
    Topic<ToolWindowManagerListener> TOPIC = Topic.create("tool window events", ToolWindowManagerListener.class);

    default void stateChanged() {
    }
}
