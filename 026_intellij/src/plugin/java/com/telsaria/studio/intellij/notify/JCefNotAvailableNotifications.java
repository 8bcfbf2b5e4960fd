/*
 * Warns once per instance, with a modal dialog, when JCEF reports itself unsupported and the b()
 * check also passes. The message includes the running Java version. The work is posted to the UI
 * thread, and the shown flag is set there after the dialog.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.jcef.JBCefApp;

import java.util.Properties;

public class JCefNotAvailableNotifications {

    private boolean notificationShown;

    public JCefNotAvailableNotifications() {
    }

    public static JCefNotAvailableNotifications getInstance() {
        return ApplicationManager.getApplication().getComponent(JCefNotAvailableNotifications.class);
    }

    public void showNotification(Project project) {
        if (notificationShown) {
            return;
        }

        if (!JBCefApp.isSupported() && AppStudioUtils.b()) {
            ApplicationManager.getApplication().invokeLater(() -> {
                Properties ps = System.getProperties();
                // Prefers java.runtime.version, falls back to java.version, then to the literal
                // "unknown", so the message always receives a string.
                String v = ps.getProperty("java.runtime.version", ps.getProperty("java.version", "unknown"));
                Messages.showWarningDialog(project,
                        AppResourceBundle.message("JCefNotAvailableNotifications.description", v),
                        AppResourceBundle.message("JCefNotAvailableNotifications.caption"));
                notificationShown = true;
            });
        }
    }
}
