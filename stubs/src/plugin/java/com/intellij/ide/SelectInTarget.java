// Stand-in for IntelliJ's com.intellij.ide.SelectInTarget (not in kotlin-compiler): a view that can select a file's element, as a project view pane hands it out.
package com.intellij.ide;

import org.jetbrains.annotations.Nullable;

public interface SelectInTarget {
    @Nullable
    default String getToolWindowId() {
        return null;
    }

    @Nullable
    default String getMinorViewId() {
        return null;
    }

    default float getWeight() {
        return 0;
    }
}
