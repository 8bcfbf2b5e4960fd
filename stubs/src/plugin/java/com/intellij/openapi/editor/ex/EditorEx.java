// Stand-in for IntelliJ's com.intellij.openapi.editor.ex.EditorEx (not in kotlin-compiler): an editor's extended interface: the look and behaviour its callers set up.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.impl.ContextMenuPopupHandler;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Dimension;

import javax.swing.border.Border;

public interface EditorEx extends Editor {
    boolean isDisposed();

    /** The file the editor shows, or null for a document of its own. */
    VirtualFile getVirtualFile();

    Dimension getPreferredSize();

    void setColorsScheme(EditorColorsScheme scheme);

    void setBorder(Border border);

    void setHighlighter(EditorHighlighter highlighter);

    void setVerticalScrollbarVisible(boolean visible);

    void setContextMenuGroupId(String groupId);

    void installPopupHandler(ContextMenuPopupHandler popupHandler);

    void addFocusListener(FocusChangeListener listener, Disposable parentDisposable);

    void setPrefixTextAndAttributes(String prefixText, TextAttributes attributes);
}
