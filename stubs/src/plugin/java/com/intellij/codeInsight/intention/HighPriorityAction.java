// Stand-in for IntelliJ's com.intellij.codeInsight.intention.HighPriorityAction (not in kotlin-compiler): marks an intention the host lists first.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

public interface HighPriorityAction extends PriorityAction {
    @NotNull
    @Override
    default Priority getPriority() {
        return Priority.HIGH;
    }
}
