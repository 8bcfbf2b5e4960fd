/*
 * Stops the running application after asking the user, for callers that need it stopped before
 * going on. showTomcatStopDialog confirms with the user. On OK, stopProject fires the stop action
 * and then polls projectIsRunning in a cancellable progress task until neither the run
 * configuration nor ProjectControl reports the project running.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.ComputeWithProgressBarTask;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.intellij.CommonBundle;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class TomcatUtils {

    public static boolean showTomcatStopDialog(Project project, String message, Object invoker) {
        int option = Messages.showOkCancelDialog(
                message,
                AppResourceBundle.message("ConfirmDialog.title"),
                CommonBundle.getContinueButtonText(),
                CommonBundle.getCancelButtonText(),
                Messages.getInformationIcon());
        // Short-circuits, so cancelling the dialog returns false without stopping anything.
        return option == Messages.OK && stopProject(project, invoker);

    }

    private static boolean stopProject(Project project, Object invoker) {
        StudioProject studioProject = StudioProject.getInstance(project);

        // A project that is not running counts as already stopped, so no action fires and no
        // progress is shown.
        if (!projectIsRunning(project)) {
            return true;
        }

        // Of the invoker, only its simple class name is used, passed along with the stop action
        // id.
        CubaActionUtil.tryToExecuteAction(Studio.getActionId("stop"),
                invoker.getClass().getSimpleName(), false);

        // Poll until the server has stopped or the user cancels
        // kotlin-compiler's Task.WithResult has no constructor: ComputeWithProgressBarTask keeps the result
        ComputeWithProgressBarTask task = new ComputeWithProgressBarTask(project,
                        StringUtil.capitalize(PmResourceBundle.message("ProjectPropertiesPage.waitingForTomcatStop")),true,
                (ProgressIndicator indicator) -> {
                        // Checks every 500 ms; an interrupt only ends the current sleep early and
                        // polling goes on, so only cancelling the indicator ends the wait while
                        // the project still runs.
                        while (projectIsRunning(project)) {
                            if (indicator.isCanceled()) {
                                return false;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                        return true;
                });
        ProgressManager.getInstance().run(task);
        Boolean result = (Boolean) task.getResult();

        // False means the user cancelled while the project was still running; the warning names
        // localhost and the project's server port.
        if (!result) {
            Messages.showWarningDialog(
                    PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError", "localhost", studioProject.getTomcatPort()),
                    IdeBundle.message("title.warning"));
            return false;
        }

        return true;
    }

    public static boolean projectIsRunning(Project project) {
        return CubaRunConfigurationHelper.isRunning(project) || ProjectControl.getInstance(project).isRunning();
    }
}
