/*
 * Project service that lets entity editors watch a source file for PSI changes made outside their
 * own commands. Listeners are kept per VirtualFile in two MultiMaps, one for the indexes editor
 * and one for the properties editor, and the constructor subscribes to the PSI tree change topic.
 * On each change it reads the current command's group id and runs the file's index listeners
 * unless that id is the indexes editor's group, and its properties listeners unless it is the
 * properties editor's group. An editor's writes skip its own listeners only when run in a command
 * carrying its group id.
 */
package com.telsaria.studio.backend.ed;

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

    public static final String IDX_EDITOR_WRITE_ACTION_GROUP_ID
            = "Studio entity indexes editor's write action";

    public static final String PROPS_EDITOR_WRITE_ACTION_GROUP_ID
            = "Studio entity properties editor's write action";

    private MultiMap<VirtualFile, Runnable> idxListeners;
    private MultiMap<VirtualFile, Runnable> propsListeners;

    private CommandProcessor commandProcessor;

    public EntityPsiWatchEngine(@NotNull Project project, @NotNull MessageBus messageBus) {
        idxListeners = new MultiMap<>();
        propsListeners = new MultiMap<>();

        commandProcessor = CommandProcessor.getInstance();

        // Connecting with the project as parent disposes the subscription together with the
        // project.
        messageBus.connect(project)
                .subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC, new PsiTreeAnyChangeEvent() {
                    @Override
                    public void modified(VirtualFile vf) {
                        Object commandGroupId = CurrentCommand.groupId();

                        // A change with no group id or with any other group id runs these
                        // listeners.
                        if (!IDX_EDITOR_WRITE_ACTION_GROUP_ID.equals(commandGroupId)) {
                            idxListeners.get(vf).forEach(Runnable::run);
                        }
                        if (!PROPS_EDITOR_WRITE_ACTION_GROUP_ID.equals(commandGroupId)) {
                            propsListeners.get(vf).forEach(Runnable::run);
                        }
                    }
                });
    }

    public static EntityPsiWatchEngine getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, EntityPsiWatchEngine.class);
    }

    public void addNonIndexEditorChangeListener(@Nullable VirtualFile virtualFile, @NotNull Runnable listener) {
        idxListeners.putValue(virtualFile, listener);
    }

    public void removeNonIndexEditorChangeListener(@Nullable VirtualFile virtualFile, @NotNull Runnable listener) {
        // Removal matches the listener registered for that file, so callers must keep the Runnable
        // instance they added.
        idxListeners.remove(virtualFile, listener);
    }

    public void addNonPropsEditorChangeListener(@Nullable VirtualFile virtualFile, @NotNull Runnable listener) {
        propsListeners.putValue(virtualFile, listener);
    }

    public void removeNonPropsEditorChangeListener(@Nullable VirtualFile virtualFile, @NotNull Runnable listener) {
        propsListeners.remove(virtualFile, listener);
    }

}
