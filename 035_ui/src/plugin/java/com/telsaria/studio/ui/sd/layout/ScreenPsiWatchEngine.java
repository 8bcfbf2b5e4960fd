/*
 * Lets screen views hear about PSI changes to their own file while ignoring edits the studio makes
 * itself. The constructor subscribes one ScreenPsiChangeEvent to the project's PSI tree change
 * topic. Each registered ScreenExternalChangeEvent names a file, and on every modification the
 * listeners for that file run doExternalChange unless their isExternalChange flag is false.
 * ScreenWriteCommandAction clears that flag around its own writes, so the listener set and the
 * flag are the state that writers and the message bus callback share.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ScreenPsiWatchEngine {
    /**
     * Listeners are kept in a hash set, so adding one already present (by equals) has no effect
     * and the order in which they are notified is not defined.
     */
    Set<ScreenExternalChangeEvent> externalChanges = Sets.newHashSet();

    public ScreenPsiWatchEngine(Project project) {
        project.getMessageBus().connect(project).subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC, new ScreenPsiChangeEvent(this));
    }

    public static ScreenPsiWatchEngine getInstance(Project project) {
        return ServiceManager.getService(project, ScreenPsiWatchEngine.class);
    }

    public void addExternalChangeListener(@NotNull ScreenExternalChangeEvent changeEvent) {
        externalChanges.add(changeEvent);
    }

    public void removeExternalChangeListener(@NotNull ScreenExternalChangeEvent changeEvent) {
        externalChanges.remove(changeEvent);
    }

    public void setExternalChangeState(@NotNull VirtualFile file, boolean state) {
        for(ScreenExternalChangeEvent next : externalChanges) {
            if(file.equals(next.getVirtualFile())) {
                next.isExternalChange = state;
            }
        }
    }

    public abstract static class ScreenExternalChangeEvent {
        /**
         * Starts true, so a newly added listener reacts to changes until a write command clears
         * the flag for its file.
         */
        boolean isExternalChange = true;

        protected abstract VirtualFile getVirtualFile();
        protected abstract void doExternalChange();
    }

    // Notifies listeners of their file's PSI changes unless the change is flagged as not external
    class ScreenPsiChangeEvent implements PsiTreeAnyChangeEvent {
        final ScreenPsiWatchEngine engine;

        ScreenPsiChangeEvent(ScreenPsiWatchEngine engine) {
            this.engine = engine;
        }

        @Override
        public void modified(VirtualFile file) {
            for(ScreenExternalChangeEvent next : engine.externalChanges) {
                if(file.equals(next.getVirtualFile()) && next.isExternalChange) {
                    next.doExternalChange();
                }
            }
        }
    }
}
