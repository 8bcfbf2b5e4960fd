// Stand-in for IntelliJ's com.intellij.openapi.application.impl.ApplicationImpl (not in
// kotlin-compiler): the IDE's application, which its callers reach by casting the application to it (or,
// for its two write actions, through ApplicationEx, which declares them), to run a write action with a
// progress indicator (cancellable or not) or to restart the IDE. The host's application (PluginHost) is one,
// over the core's MockApplication.
package com.intellij.openapi.application.impl;

import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplicationImpl extends MockApplication {
    public ApplicationImpl(@NotNull Disposable parentDisposable) {
        super(parentDisposable);
    }

    /** Runs the action in a write action with an indicator that is never cancelled; true when it completed. */
    public boolean runWriteActionWithNonCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project,
                                                                           @Nullable JComponent parentComponent,
                                                                           @NotNull Consumer<? super ProgressIndicator> action) {
        runWriteActionWithProgress(title, action);
        return true;
    }

    /** Runs the action in a write action with an indicator that may be cancelled; true when it completed uncancelled. */
    public boolean runWriteActionWithCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project,
                                                                        @Nullable JComponent parentComponent,
                                                                        @NotNull Consumer<? super ProgressIndicator> action) {
        return !runWriteActionWithProgress(title, action).isCanceled();
    }

    /** The host cannot start itself anew: the request is logged and the host runs on. */
    public void restart(boolean exitConfirmed) {
        Logger.getInstance(ApplicationImpl.class).info("Restart requested; the host does not restart");
    }

    private ProgressIndicator runWriteActionWithProgress(@NotNull String title, @NotNull Consumer<? super ProgressIndicator> action) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        indicator.setText(title);
        runWriteAction(() -> action.consume(indicator));
        return indicator;
    }
}
