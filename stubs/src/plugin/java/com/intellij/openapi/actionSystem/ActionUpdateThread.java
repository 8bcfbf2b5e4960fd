// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionUpdateThread (not in kotlin-compiler): the thread an action's update asks for.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread {
    BGT, EDT
}
