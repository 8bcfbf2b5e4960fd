// Stand-in for IntelliJ's com.intellij.openapi.command.WriteCommandAction (IDE platform, not in
// kotlin-compiler): only what the callers use: the static runWriteCommandAction(...) calls, the
// writeCommandAction(project, files) builder (name, group id, global undo; run or compute) and the
// subclass form (constructor with a name, run(Result), execute(), getProject()) and its Simple form (run()). Each runs its work as a write
// action inside a command of the real core's CommandProcessor; the core has no undo manager or
// read-only status handling, so the group id, global undo and the files only travel along.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteCommandAction<T> {

    private final Project project;
    private final String commandName;

    protected WriteCommandAction(@Nullable Project project, @Nullable String commandName, @NotNull PsiFile... files) {
        this.project = project;
        this.commandName = commandName;
    }

    protected abstract void run(@NotNull Result<T> result) throws Throwable;

    public Project getProject() {
        return project;
    }

    /**
     * IntelliJ's execute() returns the filled Result as a RunResult; this one returns nothing, so
     * whatever run(result) stores with setResult is dropped.
     */
    public void execute() {
        Result<T> result = new Result<>();
        builder(project, commandName, null).run(() -> {
            try {
                run(result);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName,
                                             @Nullable String groupId, @NotNull Runnable runnable,
                                             @NotNull PsiFile... files) {
        CommandProcessor.getInstance().executeCommand(project,
                () -> ApplicationManager.getApplication().runWriteAction(runnable), commandName, groupId);
    }

    public static void runWriteCommandAction(@Nullable Project project, @NotNull Runnable runnable) {
        runWriteCommandAction(project, null, null, runnable);
    }

    public static <R, E extends Throwable> R runWriteCommandAction(@Nullable Project project,
                                                                  @NotNull ThrowableComputable<R, E> computable) throws E {
        return writeCommandAction(project).compute(computable);
    }

    public static <T> T runWriteCommandAction(@Nullable Project project, @NotNull Computable<T> computable) {
        return writeCommandAction(project).compute(computable::compute);
    }

    @NotNull
    public static Builder writeCommandAction(@Nullable Project project, @NotNull PsiFile... files) {
        return builder(project, null, null);
    }

    private static Builder builder(Project project, String name, String groupId) {
        Builder builder = new Builder(project);
        builder.name = name;
        builder.groupId = groupId;
        return builder;
    }

    public abstract static class Simple<T> extends WriteCommandAction<T> {

        protected Simple(@Nullable Project project, @Nullable String commandName, @NotNull PsiFile... files) {
            super(project, commandName, files);
        }

        protected abstract void run() throws Throwable;

        @Override
        protected void run(@NotNull Result<T> result) throws Throwable {
            run();
        }
    }

    public static class Builder {
        private final Project project;
        private String name;
        private String groupId;

        private Builder(Project project) {
            this.project = project;
        }

        @NotNull
        public Builder withName(@Nullable String name) {
            this.name = name;
            return this;
        }

        @NotNull
        public Builder withGroupId(@Nullable String groupId) {
            this.groupId = groupId;
            return this;
        }

        @NotNull
        public Builder withGlobalUndo() {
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
            runWriteCommandAction(project, name, groupId, () -> {
                try {
                    result[0] = action.compute();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            if (failure[0] != null) {
                throw (E) failure[0];
            }
            return (R) result[0];
        }
    }
}
