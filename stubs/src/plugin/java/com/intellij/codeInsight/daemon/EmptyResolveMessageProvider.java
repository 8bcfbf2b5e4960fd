// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.EmptyResolveMessageProvider (not in kotlin-compiler): a reference's own message for when it does not resolve.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;

public interface EmptyResolveMessageProvider {
    @NotNull
    String getUnresolvedMessagePattern();
}
