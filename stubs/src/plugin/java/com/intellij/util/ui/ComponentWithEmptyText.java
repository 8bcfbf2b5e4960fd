// Stand-in for IntelliJ's com.intellij.util.ui.ComponentWithEmptyText (not in kotlin-compiler): a
// component that shows a status text while it is empty.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

public interface ComponentWithEmptyText {
    @NotNull
    StatusText getEmptyText();
}
