// Stand-in for IntelliJ's com.intellij.ide.actions.ShowFilePathAction (not in kotlin-compiler): opens a
// file with the system's application for it (java.awt.Desktop); where the desktop cannot, it logs the path.
package com.intellij.ide.actions;

import com.intellij.openapi.diagnostic.Logger;

import java.awt.Desktop;
import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ShowFilePathAction {
    private static final Logger LOG = Logger.getInstance(ShowFilePathAction.class);

    public static void openFile(@NotNull File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN) && file.exists()) {
                Desktop.getDesktop().open(file);
            } else {
                LOG.info("cannot open " + file);
            }
        } catch (Exception e) {
            LOG.warn("cannot open " + file, e);
        }
    }
}
