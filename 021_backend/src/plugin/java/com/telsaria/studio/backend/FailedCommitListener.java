/*
 * Declares the message-bus topic and callback that publish a preState string together with the
 * virtual files of a failed commit.
 */
package com.telsaria.studio.backend;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;

public interface FailedCommitListener {

    Topic<FailedCommitListener> TOPIC =
            Topic.create("FAILED_TO_COMMIT", FailedCommitListener.class);

    void onFailedCommit(String preState, Collection<VirtualFile> virtualFiles);
}
