/*
 * A per-project service that forwards PSI tree modifications to registered listeners whose file
 * matches the modified file. Its constructor subscribes to the project's message bus through a
 * connection tied to the project's lifetime. For each modification, every registered listener for
 * that file is notified unless the change happens inside the command group "Screen write command
 * action".
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.intellij.openapi.command.impl.CoreCommandProcessor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ScreenPsiWatchEngine {

    /**
     * Listener contract: the file to watch and the callback to run when that file changes.
     */
    public static abstract class ScreenExternalChangeEvent {
        protected abstract VirtualFile getVirtualFile();

        protected abstract void doExternalChange();
    }

    /**
     * A hash set, so registering an equal listener twice keeps one entry, and notification order
     * is unspecified.
     */
    Set<ScreenExternalChangeEvent> externalChanges = Sets.newHashSet();

    public static ScreenPsiWatchEngine getInstance(Project project) {
        return ServiceManager.getService(project, ScreenPsiWatchEngine.class);
    }

    public void addExternalChangeListener(@NotNull ScreenExternalChangeEvent changeEvent) {
        externalChanges.add(changeEvent);
    }

    public void removeExternalChangeListener(@NotNull ScreenExternalChangeEvent changeEvent) {
        externalChanges.remove(changeEvent);
    }

    class ScreenPsiChangeEvent implements PsiTreeAnyChangeEvent {

        final ScreenPsiWatchEngine engine;

        ScreenPsiChangeEvent(ScreenPsiWatchEngine engine) {
            this.engine = engine;
        }

        @Override
        public void modified(VirtualFile virtualFile) {
            // Every listener matching the file is called, and several listeners can watch the same
            // file.
            for (ScreenExternalChangeEvent externalChange : engine.externalChanges) {
                if (virtualFile.equals(externalChange.getVirtualFile())) {
                    // changes made by the screen's own write command are not external
                    if (!"Screen write command action".equals(CoreCommandProcessor.getInstance().getCurrentCommandGroupId())) {
                        externalChange.doExternalChange();
                    }
                }
            }
        }
    }

    public ScreenPsiWatchEngine(Project project) {
        // Connecting with the project as parent disposes the subscription along with the project.
        project.getMessageBus().connect(project).subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC, new ScreenPsiChangeEvent(this));
    }
}
