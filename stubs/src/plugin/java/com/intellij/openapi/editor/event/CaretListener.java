// Stand-in for IntelliJ's com.intellij.openapi.editor.event.CaretListener (not in kotlin-compiler): listens to caret moves.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface CaretListener extends EventListener {
    default void caretPositionChanged(CaretEvent event) {
    }
}
