/*
 * Runs studio edits of screen XML as undoable IDE write commands, deferred to the IDE event queue.
 * For a tag, the containing file is looked up under a read action and the edit is wrapped in
 * WriteCommandActionImpl. That wrapper mutes ScreenPsiWatchEngine's external-change flag for the
 * file while the runnable runs, so the designer's own edits do not echo back as external changes.
 */
package com.telsaria.studio.ui.sd.layout;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class ScreenWriteCommandAction implements Runnable {
    final Project project;
    String name;
    Runnable myRunnable;
    final PsiFile containingFile;

    public ScreenWriteCommandAction(@NotNull PsiFile containingFile, @NotNull String name, @NotNull Runnable myRunnable) {
        this.name = name;
        this.myRunnable = myRunnable;
        this.containingFile = containingFile;
        this.project = containingFile.getProject();
    }

    public static void run(@NotNull XmlTag tag, @NotNull String name, @NotNull Runnable runnable){
        // The lookup runs under a read action so it is allowed off the IDE event thread; a tag
        // without a file stops here with an exception.
        PsiFile containingFile = ReadAction.compute(tag::getContainingFile);
        if (containingFile == null) {
            throw new IllegalStateException("Xml tag not contains 'containing file'");
        }

        new ScreenWriteCommandAction(containingFile, name, runnable).run();
    }

    /**
     * An edit of the project's screen files that names no tag, run as an undoable write command
     * like the edits of a tag.
     */
    public static void run(@NotNull Project project, @NotNull String name, @NotNull Runnable runnable) {
        // Passes no group id and does not touch ScreenPsiWatchEngine itself, so listeners on files
        // this edit changes are still notified.
        ApplicationManager.getApplication().invokeLater(() -> WriteCommandAction.runWriteCommandAction(project, name, null, runnable));
    }

    @Override
    public void run() {
        // The command runs later on the event thread, so run returns before the edit is applied
        // and callers cannot rely on its effect right after the call.
        ApplicationManager.getApplication().invokeLater(() -> new WriteCommandActionImpl(this).execute());
    }

    final class WriteCommandActionImpl extends WriteCommandAction.Simple<Void> {

        final ScreenWriteCommandAction command;

        WriteCommandActionImpl(ScreenWriteCommandAction command) {
            super(command.project, command.name, command.containingFile);
            this.command = command;
        }

        @Override
        protected void run() {
            ScreenPsiWatchEngine engine = ScreenPsiWatchEngine.getInstance(command.project);
            VirtualFile virtualFile = command.containingFile.getVirtualFile();
            // own edits must not be reported as external changes
            engine.setExternalChangeState(virtualFile, false);
            try {
                command.myRunnable.run();
            } finally {
                // Restored in finally, so an exception from the edit still leaves the file
                // reporting external changes again.
                engine.setExternalChangeState(virtualFile, true);
            }
        }
    }
}
