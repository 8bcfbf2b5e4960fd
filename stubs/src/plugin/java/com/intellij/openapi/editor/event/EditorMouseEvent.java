// Stand-in for IntelliJ's com.intellij.openapi.editor.event.EditorMouseEvent (not in kotlin-compiler): a mouse event in an editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
    private final MouseEvent mouseEvent;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) {
        super(editor);
        this.mouseEvent = mouseEvent;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }
}
