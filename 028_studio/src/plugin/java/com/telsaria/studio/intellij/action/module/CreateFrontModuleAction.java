/*
 * Creates the front module and then, on platform 7.1 or later, adds the REST API add-on. It
 * replaces the base operation, so no success notification is shown. The add-on step waits until
 * the project has left indexing (dumb) mode.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectModuleManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

public class CreateFrontModuleAction extends CreateModuleAction {

    public CreateFrontModuleAction() {
        super(CubaModule.FRONT, PmResourceBundle.message("ProjectNavigatorContent.polymerModuleConfirmation.create"));
    }

    @Override
    protected void moduleOperation(Project project) {
        // The lambda runs as the completion callback of addModule, so the add-on is added only
        // once the module exists.
        ProjectModuleManager.getInstance(project).addModule(cubaModule, () -> {
                Runnable whenSmart = () -> {
                    // The version check runs inside the deferred step, after indexing has
                    // finished.
                    if (PlatformVersion.platform_7_1_plus(project)) {
                        // add rest-api component
                        AppComponentUtils.addRestApiAddon(project, this, null);
                    }
                };
                // 1.4.32's DumbService has no runWhenSmart: while indexing, a pooled thread waits for smart
                // mode and hands the step back to the event thread.
                if (DumbService.isDumb(project)) {
                    // The blocking wait runs on a pooled thread so the calling thread is not held
                    // while indexing continues.
                    AppExecutorUtil.getAppExecutorService().execute(() -> {
                        DumbService.getInstance(project).waitForSmartMode();
                        ApplicationManager.getApplication().invokeLater(whenSmart);
                    });
                } else {
                    // The project is already out of dumb mode, so the step runs at once on the
                    // callback's own thread.
                    whenSmart.run();
                }
        });
    }
}
