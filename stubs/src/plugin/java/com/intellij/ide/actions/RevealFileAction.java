// Stand-in for IntelliJ's com.intellij.ide.actions.RevealFileAction (IDE platform, not in
// kotlin-compiler): openFile, which opens a file with the desktop's application for it, and the
// file manager's name.
package com.intellij.ide.actions;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class RevealFileAction {
    private static final Logger LOG = Logger.getInstance(RevealFileAction.class);

    public static void openFile(@NotNull File file) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            LOG.info("No desktop to open " + file);
            return;
        }
        try {
            Desktop.getDesktop().open(file);
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("Cannot open " + file, e);
        }
    }

    /** The name of the desktop's file manager, for labels such as "Show in ...". */
    @NotNull
    public static String getFileManagerName() {
        if (SystemInfo.isMac) {
            return "Finder";
        }
        return SystemInfo.isWindows ? "Explorer" : "File Manager";
    }
}
