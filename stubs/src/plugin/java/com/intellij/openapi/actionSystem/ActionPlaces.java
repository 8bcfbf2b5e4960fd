// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionPlaces (not in kotlin-compiler): the place names its callers pass to events, toolbars and menus.
package com.intellij.openapi.actionSystem;

public abstract class ActionPlaces {
    public static final String UNKNOWN = "unknown";
    public static final String TOOLWINDOW_POPUP = "ToolwindowPopup";
    public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
}
