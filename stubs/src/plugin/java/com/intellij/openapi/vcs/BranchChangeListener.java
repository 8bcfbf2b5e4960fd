// Stand-in for IntelliJ's com.intellij.openapi.vcs.BranchChangeListener (not in kotlin-compiler): the
// project message bus topic of VCS branch switches. The host runs no VCS, so nothing posts to it.
package com.intellij.openapi.vcs;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface BranchChangeListener extends EventListener {
    Topic<BranchChangeListener> VCS_BRANCH_CHANGED = new Topic<>("VCS branch changed", BranchChangeListener.class);

    void branchWillChange(@NotNull String branchName);

    void branchHasChanged(@NotNull String branchName);
}
