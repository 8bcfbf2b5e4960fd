// Stand-in for IntelliJ's com.intellij.execution.ui.RunContentManager (not in kotlin-compiler): the
// runs shown in a project, one per run name (a new run of the same name takes the old one's place).
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RunContentManager {
    private static final Key<RunContentManager> INSTANCE = Key.create("RunContentManager");

    private final Map<String, RunContentDescriptor> descriptors = new LinkedHashMap<>();

    @NotNull
    public static RunContentManager getInstance(@NotNull Project project) {
        synchronized (INSTANCE) {
            RunContentManager manager = project.getUserData(INSTANCE);
            if (manager == null) {
                manager = new RunContentManager();
                project.putUserData(INSTANCE, manager);
            }
            return manager;
        }
    }

    public synchronized void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
        descriptors.remove(descriptor.getDisplayName());
        descriptors.put(descriptor.getDisplayName(), descriptor);
    }

    @NotNull
    public synchronized List<RunContentDescriptor> getAllDescriptors() {
        return new ArrayList<>(descriptors.values());
    }
}
