// Stand-in for IntelliJ's com.intellij.openapi.ide.CopyPasteManager (not in kotlin-compiler): the system clipboard's contents.
package com.intellij.openapi.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    /** Without a display (headless), a clipboard of this run stands in for the system's. */
    private final Clipboard clipboard = GraphicsEnvironment.isHeadless()
            ? new Clipboard("host") : Toolkit.getDefaultToolkit().getSystemClipboard();

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(@NotNull Transferable content) {
        clipboard.setContents(content, null);
    }

    @Nullable
    public Transferable getContents() {
        try {
            return clipboard.getContents(this);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
