/*
 * Handles the close of a confirmation dialog that adds or removes a project module. On
 * confirmation it stops the project if it is running. It then calls the given reflective setter on
 * the project with the flag and runs the optional follow-up. Finally it posts a change event if
 * the project changed, shows a notification, posts a commit event with the same message and
 * refreshes the module button's caption.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.vaadin.ui.Button;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

public class ModuleActionCloseListener implements ConfirmListener {
    final Method method;
    final boolean flag;
    final Runnable afterAction;
    final String moduleName;
    final Button button;
    final ProjectNavigatorContent page;

    public ModuleActionCloseListener(ProjectNavigatorContent page, Method method, boolean flag, Runnable afterAction, String moduleName, Button button) {
        this.page = page;
        this.method = method;
        this.flag = flag;
        this.afterAction = afterAction;
        this.moduleName = moduleName;
        this.button = button;
    }

    @Override
    public void onClose(boolean save) {
        // A declined dialog leaves the project, notifications and button untouched.
        if (!save)
            return;

        if (StudioUtils.isTrue(page.runningProjectWatcher.isRunning())) {
            page.projectControl.stopProject();
            try {
                // Gives the stopping project three seconds before the module is changed; an
                // interrupt ends the wait early and is ignored.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
        }

        // Built before the setter is invoked, so the later postIfChanged call covers the change
        // made by that setter and the follow-up action.
        ProjectChangeEvent changedEvent = new ProjectChangeEvent(page.project, this);

        try {
            // Any reflection failure, including an exception thrown by the setter itself, is
            // rethrown unchecked, so the notification, commit event and caption update are
            // skipped.
            this.method.invoke(page.project, this.flag);
        } catch (Exception e) {
            throw new RuntimeException("Reflection exception", e);
        }

        if (afterAction != null)
            afterAction.run();

        changedEvent.postIfChanged(page.eventEngine);

        // For example, flag true with module name web formats the message with Web and created;
        // flag false gives removed.
        String action = flag ? "created" : "removed";
        String msg = page.msg.format("ProjectNavigatorContent.moduleAction", StringUtils.capitalize(moduleName), action);
        page.app.showWrapNotification(msg);
        page.eventEngine.post(new NewCommitEvent(msg));

        this.button.setCaption(page.getModuleButtonCaption(this.moduleName, this.flag));
    }
}
