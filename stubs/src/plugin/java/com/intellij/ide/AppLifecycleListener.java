// Stand-in for IntelliJ's com.intellij.ide.AppLifecycleListener (IDE platform, not in
// kotlin-compiler): told of the application's life events; the callers react to its closing.
package com.intellij.ide;

public interface AppLifecycleListener {
    default void appClosing() {
    }
}
