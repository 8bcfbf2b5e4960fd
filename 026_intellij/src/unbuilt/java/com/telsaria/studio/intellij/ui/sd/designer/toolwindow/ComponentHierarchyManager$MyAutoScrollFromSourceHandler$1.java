/*
 * Listens for caret moves and, while the handler's auto-scroll is enabled, has it select the tree
 * element for the editor whose caret moved.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;

import org.jetbrains.annotations.NotNull;

class ComponentHierarchyManager$MyAutoScrollFromSourceHandler$1 implements CaretListener {
    final ComponentHierarchyManager$MyAutoScrollFromSourceHandler handler;

    ComponentHierarchyManager$MyAutoScrollFromSourceHandler$1(ComponentHierarchyManager$MyAutoScrollFromSourceHandler handler) {
        this.handler = handler;
    }

    public void caretPositionChanged(@NotNull CaretEvent caretEvent) {
        // Editors of other projects are ignored, so only this project's tree follows the caret.
        if ((this.handler.isAutoScrollEnabled()) && (handler.this$0.project.equals(caretEvent.getEditor().getProject())))
            this.handler.selectElementInTree(caretEvent.getEditor());
    }
}
