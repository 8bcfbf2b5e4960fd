// Stand-in for IntelliJ's com.intellij.util.ui.ConfirmationDialog (not in kotlin-compiler): a Yes / No
// question through Messages; true for Yes. Asked at once (requestForConfirmation) or built and then shown (showAndGet).
package com.intellij.util.ui;

import javax.swing.Icon;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;

import org.jetbrains.annotations.Nullable;

public class ConfirmationDialog {
    private final Project project;
    private final String message;
    private final String title;
    private final Icon icon;
    private final VcsShowConfirmationOption option;

    public ConfirmationDialog(@Nullable Project project, String message, String title, @Nullable Icon icon,
                              VcsShowConfirmationOption option) {
        this.project = project;
        this.message = message;
        this.title = title;
        this.icon = icon;
        this.option = option;
    }

    /** Shows the question; true for Yes. */
    public boolean showAndGet() {
        return requestForConfirmation(option, project, message, title, icon);
    }

    public static boolean requestForConfirmation(VcsShowConfirmationOption option, @Nullable Project project,
                                                 String message, String title, @Nullable Icon icon) {
        return requestForConfirmation(option, project, message, title, icon, "Yes", "No");
    }

    /**
     * The option is never read, so the question is always asked and no answer is remembered,
     * unlike IntelliJ, which returns at once without asking when the option is set to act or do
     * nothing silently.
     */
    public static boolean requestForConfirmation(VcsShowConfirmationOption option, @Nullable Project project,
                                                 String message, String title, @Nullable Icon icon,
                                                 @Nullable String okActionName, @Nullable String cancelActionName) {
        return Messages.showYesNoDialog(project, message, title,
                okActionName != null ? okActionName : "Yes", cancelActionName != null ? cancelActionName : "No",
                icon) == Messages.YES;
    }
}
