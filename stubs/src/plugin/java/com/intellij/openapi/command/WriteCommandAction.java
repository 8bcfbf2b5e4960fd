// Stand-in for IntelliJ's com.intellij.openapi.command.WriteCommandAction (IDE platform, not in
// kotlin-compiler): only the members the callers use: the static runWriteCommandAction(project, name,
// groupId, runnable, files) and the builder of writeCommandAction(project, files) with its name,
// run and compute. Both run their code as a write action inside a command of the real core's
// CommandProcessor; the core has no read-only status handling, so the files are not checked.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteCommandAction {
    public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName,
                                             @Nullable String groupId, @NotNull Runnable runnable,
                                             @NotNull PsiFile... files) {
        CommandProcessor.getInstance().executeCommand(project,
                () -> ApplicationManager.getApplication().runWriteAction(runnable), commandName, groupId);
    }

    @NotNull
    public static Builder writeCommandAction(@Nullable Project project, @NotNull PsiFile... files) {
        return new Builder(project);
    }

    /** A write command to run: its project and name; run and compute execute it at once. */
    public static final class Builder {
        private final Project project;
        private String name;

        private Builder(Project project) {
            this.project = project;
        }

        @NotNull
        public Builder withName(@Nullable String name) {
            this.name = name;
            return this;
        }

        public <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
            compute(() -> {
                action.run();
                return null;
            });
        }

        @SuppressWarnings("unchecked")
        public <R, E extends Throwable> R compute(@NotNull ThrowableComputable<R, E> action) throws E {
            Object[] result = new Object[1];
            Throwable[] failure = new Throwable[1];
            runWriteCommandAction(project, name, null, () -> {
                try {
                    result[0] = action.compute();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            if (failure[0] != null) {
                throw (E) failure[0];
            }
            return (R) result[0];
        }
    }
}
