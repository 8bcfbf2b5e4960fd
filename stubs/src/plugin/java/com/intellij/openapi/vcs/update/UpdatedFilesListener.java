// Stand-in for IntelliJ's com.intellij.openapi.vcs.update.UpdatedFilesListener (not in kotlin-compiler):
// the message bus topic of the files a VCS update changed. The host runs no VCS, so nothing posts to it.
package com.intellij.openapi.vcs.update;

import com.intellij.util.Consumer;
import com.intellij.util.messages.Topic;

import java.util.Set;

public interface UpdatedFilesListener extends Consumer<Set<String>> {
    Topic<UpdatedFilesListener> UPDATED_FILES = new Topic<>("AbstractCommonUpdateAction.UpdatedFiles", UpdatedFilesListener.class);
}
