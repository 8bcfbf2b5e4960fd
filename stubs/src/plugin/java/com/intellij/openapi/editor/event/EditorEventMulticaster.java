// Stand-in for IntelliJ's com.intellij.openapi.editor.event.EditorEventMulticaster (not in kotlin-compiler): the listeners to caret moves in every editor the editor factory made.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticaster {
    private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();

    public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
        caretListeners.add(listener);
        Disposer.register(parentDisposable, () -> removeCaretListener(listener));
    }

    public void removeCaretListener(CaretListener listener) {
        caretListeners.remove(listener);
    }

    public void caretPositionChanged(CaretEvent event) {
        for (CaretListener listener : caretListeners) {
            listener.caretPositionChanged(event);
        }
    }
}
