// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.HighlightDisplayKey (not in kotlin-compiler): names the inspection a fix belongs to.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;

public final class HighlightDisplayKey {
    private final String myId;

    public HighlightDisplayKey(@NotNull String id) {
        myId = id;
    }

    @NotNull
    public String getID() {
        return myId;
    }

    @Override
    public String toString() {
        return myId;
    }
}
