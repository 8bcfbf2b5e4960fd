// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditor (not in kotlin-compiler): the editor
// of a file that an editor notification provider is handed; nothing of it is called here.
package com.intellij.openapi.fileEditor;

public interface FileEditor {
}
