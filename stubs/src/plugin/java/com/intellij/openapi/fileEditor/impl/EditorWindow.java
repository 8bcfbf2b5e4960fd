// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.EditorWindow (not in kotlin-compiler): a window of editor tabs, which drop handlers are handed.
package com.intellij.openapi.fileEditor.impl;

public class EditorWindow {
}
