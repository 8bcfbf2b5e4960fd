// Stand-in for IntelliJ's com.intellij.ui.RecentsManager (not in kotlin-compiler): a project's recent
// entries per key (newest first, at most 10) for the session.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecentsManager {
    private static final Key<RecentsManager> KEY = Key.create("RecentsManager");
    private static final int MAX_ENTRIES = 10;

    /**
     * Entries live only in memory, with the Project's user data; IntelliJ's RecentsManager is a
     * project service that saves them in the workspace between sessions.
     */
    private final Map<String, List<String>> entries = new HashMap<>();

    @NotNull
    public static synchronized RecentsManager getInstance(@NotNull Project project) {
        RecentsManager manager = project.getUserData(KEY);
        if (manager == null) {
            manager = new RecentsManager();
            project.putUserData(KEY, manager);
        }
        return manager;
    }

    @Nullable
    public synchronized List<String> getRecentEntries(@NotNull String key) {
        List<String> list = entries.get(key);
        return list == null ? null : new ArrayList<>(list);
    }

    public synchronized void registerRecentEntry(@NotNull String key, String recentEntry) {
        List<String> list = entries.computeIfAbsent(key, k -> new ArrayList<>());
        list.remove(recentEntry);
        list.add(0, recentEntry);
        while (list.size() > MAX_ENTRIES) {
            list.remove(list.size() - 1);
        }
    }
}
