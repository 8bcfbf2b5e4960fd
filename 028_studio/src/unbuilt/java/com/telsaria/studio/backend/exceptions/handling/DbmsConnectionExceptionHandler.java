/*
 * Handler that turns database connection exceptions into a warning notification plus a log entry
 * and declines anything else. It picks caption, message and optional link listener in three
 * branches: an HSQL case built as HTML from the exception and cause messages, a missing Oracle or
 * MySQL JDBC driver case whose link opens the driver settings, and a generic fallback. Once
 * matched, it always claims the event by returning true.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.DbDriversBundle;
import com.telsaria.studio.backend.msg.ExceptionResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;

import java.net.BindException;

import org.apache.commons.lang.StringUtils;

public class DbmsConnectionExceptionHandler implements ExceptionHandler {
    private Logger log = Logger.getInstance(getClass());

    @Override
    public boolean handle(ExceptionEvent event, Project project) {
        // Returning false lets the next handler in the chain try the event.
        if (!(event.getThrowable() instanceof DbmsConnectionException)) {
            return false;
        }

        String caption;
        String msg;
        // Stays null unless a missing driver is detected, so other notifications carry no link
        // action.
        NotificationListener listener = null;
        DbmsConnectionException exc = (DbmsConnectionException) event.getThrowable();
        if (event.getThrowable() instanceof HsqlConnectionException) {
            StudioProject studioProject = StudioProject.getInstance(project);

            HsqlServer hsqlServer = HsqlServer.getInstance();

            // Without a studio project the port falls back to 9001; otherwise it comes from the
            // main database properties.
            int port = studioProject == null ? 9001 : hsqlServer.getPropertiesPort(studioProject.getMainDbProperties());

            caption = ExceptionResourceBundle.message("HsqlConnectionExceptionHandler.caption");
            // Parts are joined as HTML: the exception message, then the cause message after two
            // breaks, then a bind hint with the port.
            StringBuilder msgBuffer = new StringBuilder("<html>");
            if (StringUtils.isNotBlank(exc.getMessage())) msgBuffer.append(exc.getMessage());
            if (exc.getCause() != null) {
                if (StringUtils.isNotBlank(exc.getCause().getMessage())) {
                    msgBuffer.append("<br/><br/>");
                    msgBuffer.append(exc.getCause().getMessage());
                }
                // The bind hint is added even when the cause message itself was blank.
                if (exc.getCause() instanceof BindException) {
                    msgBuffer.append(ExceptionResourceBundle.message("HsqlConnectionExceptionHandler.msgBindException", port));
                }
            }
            msgBuffer.append("</html>");
            msg = msgBuffer.toString();

        } else if (exc.getMessage() != null) {
            final String message = exc.getMessage();
            // Clicking the notification link expires it and opens the settings page titled by the
            // drivers bundle.
            NotificationListener driversListener = (notification, hyperlinkEvent) -> {
                notification.expire();
                ShowSettingsUtil.getInstance().showSettingsDialog(project, DbDriversBundle.message("DriversConfigurationDialog.title"));
            };

            // Matching is a plain substring test on the message; both driver cases share one
            // description and the settings link.
            if (message.contains("No suitable driver found for jdbc:oracle:thin:")) {
                caption = ExceptionResourceBundle.message("OracleJdbcDriverNotFoundExceptionHandler.caption");
                msg = ExceptionResourceBundle.message("JdbcDriverNotFoundExceptionHandler.description");
                listener = driversListener;
            } else if (message.contains("No suitable driver found for jdbc:mysql:")) {
                caption = ExceptionResourceBundle.message("MySqlJdbcDriverNotFoundExceptionHandler.caption");
                msg = ExceptionResourceBundle.message("JdbcDriverNotFoundExceptionHandler.description");
                listener = driversListener;
            } else {
                // Any other message is shown as is under a generic caption.
                caption = "Error Connecting to Database";
                msg = message;
            }
        } else {
            caption = "Error Connecting to Database";
            msg = "";
        }

        // The notification is shown first; the caption then doubles as the log message, with the
        // exception attached.
        CubaNotificationsManager.showNotification(caption, msg, NotificationType.WARNING, project, listener, true);
        log.warn(caption, exc);

        return true;
    }
}
