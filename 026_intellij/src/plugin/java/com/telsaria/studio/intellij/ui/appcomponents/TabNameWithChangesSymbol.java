/*
 * Supplies a tab title that gets a trailing "*" while it is marked changed. setChanged stores the
 * flag and queues a header update on the Swing event thread, which reads compute() again.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.Computable;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * A tab title marked with "*" while the dialog holds changes.
 */
public class TabNameWithChangesSymbol implements Computable<String> {
    private final TabHeaderComponent myHeader;
    private final String myName;
    private boolean myChanged;

    public TabNameWithChangesSymbol(@NotNull TabHeaderComponent header, @NotNull String name) {
        myHeader = header;
        myName = name;
    }

    public void setChanged(boolean changed) {
        myChanged = changed;
        SwingUtilities.invokeLater(myHeader::update);
    }

    @Override
    public String compute() {
        // For example, the name "Installed" becomes "Installed*" while changed.
        return myChanged ? myName + "*" : myName;
    }
}
