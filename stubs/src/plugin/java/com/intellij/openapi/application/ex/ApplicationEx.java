// Stand-in for kotlin-compiler's com.intellij.openapi.application.ex.ApplicationEx, a class of the jar: it keeps
// every member of the jar's interface and adds the IDE's two members that the jar's lacks and that the plug-in
// finds by reflection (SApplicationExUtils): a write action on the event thread with a progress indicator,
// cancellable or not, true when it ran. The host's application (ApplicationImpl) gives them.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ApplicationEx extends Application {
    boolean runProcessWithProgressSynchronously(@NotNull Runnable process, @NotNull String progressTitle,
                                                boolean canBeCanceled, boolean shouldShowModalWindow,
                                                @Nullable Project project, JComponent parentComponent,
                                                @Nullable String cancelText);

    default <T, E extends Throwable> T runUnlockingIntendedWrite(@NotNull ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    default void runIntendedWriteActionOnCurrentThread(@NotNull Runnable action) {
        action.run();
    }

    boolean runWriteActionWithNonCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project,
                                                                     @Nullable JComponent parentComponent,
                                                                     @NotNull Consumer<? super ProgressIndicator> action);

    boolean runWriteActionWithCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project,
                                                                  @Nullable JComponent parentComponent,
                                                                  @NotNull Consumer<? super ProgressIndicator> action);
}
