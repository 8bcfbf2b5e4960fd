// Stand-in for IntelliJ's com.intellij.openapi.components.PersistentStateComponent (IDE platform,
// not in kotlin-compiler): written from the implementors, which hand their state bean out and take
// a loaded one back.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {

    T getState();

    void loadState(T state);
}
