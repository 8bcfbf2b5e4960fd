// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionGroup (not in kotlin-compiler): a group of actions, as a popup handler hands it out.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    /** A group does nothing itself: its actions are shown and performed one by one. */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
