/*
 * Message-bus listener contract: subscribers to PSI_TREE_CHANGE_TOPIC receive modified(file)
 * calls, which the default implementation ignores.
 */
package com.telsaria.studio.backend.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

public interface PsiTreeAnyChangeEvent {
    Topic<PsiTreeAnyChangeEvent> PSI_TREE_CHANGE_TOPIC = Topic.create("Psi tree change event", PsiTreeAnyChangeEvent.class);

    default void modified(VirtualFile file) {
    }
}
