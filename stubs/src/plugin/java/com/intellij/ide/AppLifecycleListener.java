// Stand-in for IntelliJ's com.intellij.ide.AppLifecycleListener (IDE platform, not in
// kotlin-compiler): told of the application's life events through its message-bus topic; the
// callers react to the application's closing.
package com.intellij.ide;

import com.intellij.util.messages.Topic;

public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = Topic.create("Application lifecycle notifications", AppLifecycleListener.class);

    default void appClosing() {
    }

    default void appWillBeClosed(boolean isRestart) {
    }
}
