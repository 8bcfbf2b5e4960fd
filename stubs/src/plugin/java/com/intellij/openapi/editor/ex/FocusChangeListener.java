// Stand-in for IntelliJ's com.intellij.openapi.editor.ex.FocusChangeListener (not in kotlin-compiler): listens to an editor gaining and losing the focus.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface FocusChangeListener {
    void focusGained(Editor editor);

    void focusLost(Editor editor);
}
