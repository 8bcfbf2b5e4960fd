// Stand-in for IntelliJ's com.intellij.ui.EditorNotifications (not in kotlin-compiler): a project's editor
// notifications; its providers make a banner for an open file editor. The host opens no file editors, so
// an update has no banners to refresh.
package com.intellij.ui;

import javax.swing.JComponent;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorNotifications {
    private static final Key<EditorNotifications> KEY = Key.create("EditorNotifications");

    public abstract static class Provider<T extends JComponent> {
        @NotNull
        public abstract Key<T> getKey();

        @Nullable
        public abstract T createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor,
                                                  @NotNull Project project);
    }

    private final Project project;

    private EditorNotifications(Project project) {
        this.project = project;
    }

    @NotNull
    public static synchronized EditorNotifications getInstance(@NotNull Project project) {
        EditorNotifications notifications = project.getUserData(KEY);
        if (notifications == null) {
            notifications = new EditorNotifications(project);
            project.putUserData(KEY, notifications);
        }
        return notifications;
    }

    public void updateNotifications(@NotNull VirtualFile file) {
    }

    public void updateAllNotifications() {
    }
}
