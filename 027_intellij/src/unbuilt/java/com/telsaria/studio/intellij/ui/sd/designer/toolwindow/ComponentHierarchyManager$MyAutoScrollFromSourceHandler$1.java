package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;

import org.jetbrains.annotations.NotNull;

/**
 * Registered through the editor multicaster, so it sees caret moves in every open editor. Each
 * move is ignored while auto-scroll from source is off.
 */
class ComponentHierarchyManager$MyAutoScrollFromSourceHandler$1 implements CaretListener {
    final
    ComponentHierarchyManager$MyAutoScrollFromSourceHandler
    handler;

    ComponentHierarchyManager$MyAutoScrollFromSourceHandler$1(
        final ComponentHierarchyManager$MyAutoScrollFromSourceHandler handler)
    {
        this.handler = handler;
    }

    public void caretPositionChanged(@NotNull
                                     CaretEvent e) {
        if (handler.isAutoScrollEnabled()) {
            handler.selectElementInTree(e.getEditor());
        }
    }
}
