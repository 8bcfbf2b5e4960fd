/*
 * Keeps, per virtual file, a set of runnables and runs them whenever the PSI tree change topic
 * reports that file as modified. The topic is subscribed once, in the constructor, with a
 * connection bound to the project. Callbacks are skipped while the current command's group id
 * equals EDITOR_WRITE_ACTION_GROUP_ID, so only changes made outside that group reach listeners.
 * The project service gives each project one instance.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.telsaria.studio.host.CurrentCommand;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.messages.MessageBus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityPsiWatchEngine {

    /**
     * Group id that marks a command as the editor's own write action; changes made under it are
     * not passed to listeners.
     */
    public static final String EDITOR_WRITE_ACTION_GROUP_ID = "Studio editor's write action";

    private MultiMap<VirtualFile, Runnable> listeners = new MultiMap<>();

    private CommandProcessor commandProcessor = CommandProcessor.getInstance();

    public EntityPsiWatchEngine(@NotNull Project project, @NotNull MessageBus messageBus) {
        // Passing the project as the connection's parent disposes the subscription along with the
        // project.
        messageBus.connect(project)
                .subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC, new PsiTreeAnyChangeEvent() {
                    @Override
                    public void modified(VirtualFile file) {
                        if (!EDITOR_WRITE_ACTION_GROUP_ID.equals(CurrentCommand.groupId())) {
                            // MultiMap.get returns an empty collection for a file with no
                            // listeners, so nothing runs.
                            listeners.get(file).forEach(Runnable::run);
                        }
                    }
                });
    }

    public static EntityPsiWatchEngine getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, EntityPsiWatchEngine.class);
    }

    public void addNonEditorChangeListener(@Nullable VirtualFile virtualFile, @NotNull Runnable listener) {
        listeners.putValue(virtualFile, listener);
    }

    /**
     * Removes only this runnable from this file's entry; other listeners stay registered.
     */
    public void removeNonEditorChangeListener(@Nullable VirtualFile virtualFile, @NotNull Runnable listener) {
        listeners.remove(virtualFile, listener);
    }
}
