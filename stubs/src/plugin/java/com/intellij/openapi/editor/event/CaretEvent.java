// Stand-in for IntelliJ's com.intellij.openapi.editor.event.CaretEvent (not in kotlin-compiler): a caret move in an editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.util.EventObject;

public class CaretEvent extends EventObject {
    public CaretEvent(Editor editor) {
        super(editor);
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }
}
