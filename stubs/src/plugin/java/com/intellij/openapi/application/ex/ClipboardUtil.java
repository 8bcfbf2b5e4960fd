// Stand-in for IntelliJ's com.intellij.openapi.application.ex.ClipboardUtil (not in kotlin-compiler): the clipboard's text, if it holds text.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.Nullable;

public final class ClipboardUtil {
    private ClipboardUtil() {
    }

    @Nullable
    public static String getTextInClipboard() {
        Transferable contents = CopyPasteManager.getInstance().getContents();
        if (contents == null || !contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return null;
        }
        try {
            return (String) contents.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }
}
