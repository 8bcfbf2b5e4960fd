/*
 * Holds a dialog action's caption and the exit code the dialog should close with when that action
 * is picked.
 */
package com.telsaria.studio.intellij.ui.dialog;

public class ActionInfo {

    private String name;
    private int exitCode;

    public ActionInfo(String name, int exitCode) {
        this.name = name;
        this.exitCode = exitCode;
    }

    public String getName() {
        return name;
    }

    public int getExitCode() {
        return exitCode;
    }
}
