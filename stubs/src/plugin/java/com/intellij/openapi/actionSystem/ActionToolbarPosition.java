// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionToolbarPosition (not in
// kotlin-compiler): where a ToolbarDecorator puts its toolbar, above or below the component.
package com.intellij.openapi.actionSystem;

public enum ActionToolbarPosition {
    TOP, BOTTOM
}
