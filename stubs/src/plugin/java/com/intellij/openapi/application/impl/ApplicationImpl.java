// Stand-in for IntelliJ's com.intellij.openapi.application.impl.ApplicationImpl (not in
// kotlin-compiler): the IDE's application, whose callers run a write action with a progress indicator
// that cannot be cancelled. (The host's application is the core's MockApplication, which is no ApplicationImpl.)
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplicationImpl {
    /** Runs the action in a write action with an indicator that is never cancelled; true when it completed. */
    public boolean runWriteActionWithNonCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project,
                                                                           @Nullable JComponent parentComponent,
                                                                           @NotNull Consumer<? super ProgressIndicator> action) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        indicator.setText(title);
        ApplicationManager.getApplication().runWriteAction(() -> action.consume(indicator));
        return true;
    }
}
