// Stand-in for IntelliJ's com.intellij.ProjectTopics (not in kotlin-compiler): the message bus topic of a project's root changes.
package com.intellij;

import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.util.messages.Topic;

public final class ProjectTopics {
    public static final Topic<ModuleRootListener> PROJECT_ROOTS = new Topic<>("project root changes", ModuleRootListener.class);

    private ProjectTopics() {
    }
}
