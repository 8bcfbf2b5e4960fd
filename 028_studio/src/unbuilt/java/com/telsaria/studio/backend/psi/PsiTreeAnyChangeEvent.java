/*
 * Message-bus topic and listener type: subscribers to PSI_TREE_CHANGE_TOPIC receive modified with
 * the virtual file whose PSI tree changed.
 */
package com.telsaria.studio.backend.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface PsiTreeAnyChangeEvent {
    Topic<PsiTreeAnyChangeEvent> PSI_TREE_CHANGE_TOPIC = Topic.create("Psi tree change event", PsiTreeAnyChangeEvent.class);

    void modified(VirtualFile file);
}
