// Stand-in for IntelliJ's com.intellij.openapi.editor.impl.ContextMenuPopupHandler (not in kotlin-compiler): an editor's context menu handler: the group the code gives for a mouse event.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.editor.event.EditorMouseEvent;

public abstract class ContextMenuPopupHandler {
    public abstract ActionGroup getActionGroup(EditorMouseEvent event);
}
