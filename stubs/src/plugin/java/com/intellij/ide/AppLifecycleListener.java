// Stand-in for IntelliJ's com.intellij.ide.AppLifecycleListener (IDE platform, not in
// kotlin-compiler): only appClosing, the callback its implementors override.
package com.intellij.ide;

public interface AppLifecycleListener {
    default void appClosing() {
    }
}
