// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionToolbarPosition (not in kotlin-compiler): where a toolbar stands beside its panel.
package com.intellij.openapi.actionSystem;

public enum ActionToolbarPosition {
    TOP, LEFT, BOTTOM, RIGHT
}
