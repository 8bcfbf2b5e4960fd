// Stand-in for IntelliJ's com.intellij.openapi.editor.FoldingGroup (not in kotlin-compiler): folding regions that fold and unfold together.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public final class FoldingGroup {
    private final String myDebugName;

    private FoldingGroup(@NotNull String debugName) {
        myDebugName = debugName;
    }

    @NotNull
    public static FoldingGroup newGroup(@NotNull String debugName) {
        return new FoldingGroup(debugName);
    }

    @Override
    public String toString() {
        return myDebugName;
    }
}
