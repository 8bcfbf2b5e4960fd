// Stand-in for IntelliJ's com.intellij.codeInsight.intention.PriorityAction (not in kotlin-compiler): an intention that tells the host where to list it.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

public interface PriorityAction {
    enum Priority {
        TOP, HIGH, NORMAL, LOW, BOTTOM
    }

    @NotNull
    Priority getPriority();
}
