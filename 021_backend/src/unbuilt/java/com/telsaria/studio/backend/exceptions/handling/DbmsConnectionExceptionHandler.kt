/*
 * Turns SQL exceptions raised while working with a database into IDE warning notifications plus a
 * warning log entry. handle claims every SQLException and routes it by type and message text: HSQL
 * connection failures get a detailed HTML body, missing-driver errors get vendor-specific advice,
 * and anything else gets a generic caption. Every route ends in showWarningNotification, which
 * both shows and logs. Throwables that are not SQLException are left unhandled and reported with
 * false.
 */
package com.telsaria.studio.backend.exceptions.handling

import com.telsaria.studio.backend.dbdrivers.DbDriversManager
import com.telsaria.studio.backend.ed.ddl.HsqlServer
import com.telsaria.studio.backend.events.ExceptionEvent
import com.telsaria.studio.backend.exceptions.HsqlConnectionException
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.DbDriversBundle
import com.telsaria.studio.backend.msg.ExceptionResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import java.net.BindException
import java.sql.SQLException

class DbmsConnectionExceptionHandler : ExceptionHandler {

    companion object {
        private val log = Logger.getInstance(DbmsConnectionExceptionHandler::class.java)
    }

    /**
     * Returns true for any SQLException, whichever branch handles it. HsqlConnectionException is
     * tested first because it is itself caught by the SQLException check. Driver problems are
     * recognised only by substrings of the message.
     */
    override fun handle(event: ExceptionEvent, project: Project?): Boolean {
        val throwable = event.throwable
        if (throwable is SQLException) {
            if (throwable is HsqlConnectionException) {
                handleHsqlConnectionException(project, throwable)
            } else if (throwable.message?.contains("No suitable driver found") == true
                    || throwable.message?.contains("JDBC driver not found") == true) {
                // The message cannot be null here, since one of the contains checks on it just
                // returned true.
                handleNoDriverException(project, throwable, throwable.message!!)
            } else {
                val caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.caption")
                showWarningNotification(caption, project = project, exception = throwable)
            }
            return true
        }

        return false
    }

    private fun handleHsqlConnectionException(project: Project?, exception: HsqlConnectionException) {
        // Builds an HTML body: the exception's own message, then the cause's message after a blank
        // line, then a port hint for bind failures.
        val description = StringBuilder("<html>")

        if (!exception.message.isNullOrBlank())
            description.append(exception.message)

        exception.cause?.run {
            if (!message.isNullOrBlank())
                description.append("<br/><br/>").append(message)

            // A BindException cause means the HSQL server could not take its port, so the hint
            // names the port. With a project, the port is read from the main database properties.
            if (this is BindException) {
                // without a project fall back to the standard HSQLDB port
                val port = project?.let {
                    val mainDbProperties = StudioProject.getInstance(it).getMainDbProperties()
                    HsqlServer.getInstance().getPropertiesPort(mainDbProperties)
                } ?: 9001
                description.append(ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.msgBindException", port))
            }
        }

        description.append("</html>")
        val caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.caption")
        showWarningNotification(caption, description.toString(), project, exception = exception)
    }

    private fun handleNoDriverException(project: Project?, exception: SQLException, message: String) {
        val caption: String
        val description: String
        val notificationListener: NotificationListener?

        when {
            message.contains("jdbc:oracle:thin:")
                    || message.contains("oracle.jdbc.OracleDriver") -> {
                caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.oracle.caption")
                description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.checkSettings")
                // Expires the notification before opening the settings dialog, which is looked up
                // by the title from DbDriversBundle.
                notificationListener = NotificationListener { notification, _ ->
                    notification.expire()
                    ShowSettingsUtil.getInstance()
                            .showSettingsDialog(project, DbDriversBundle.message("DriversConfigurationDialog.title"))
                }
            }

            message.contains("jdbc:mysql:")
                    || message.contains("com.mysql.jdbc.Driver") -> {
                caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.mysql.caption")
                description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.checkSettings")
                notificationListener = NotificationListener { notification, _ ->
                    notification.expire()
                    ShowSettingsUtil.getInstance()
                            .showSettingsDialog(project, DbDriversBundle.message("DriversConfigurationDialog.title"))
                }
            }

            else -> {
                caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.caption")
                description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.customDb.description", DbDriversManager.libFolderPath)
                notificationListener = null
            }
        }
        showWarningNotification(caption, description, project, notificationListener, exception)
    }

    /**
     * Description defaults to empty and listener to none, so callers without extra detail pass
     * only a caption.
     */
    private fun showWarningNotification(caption: String, description: String = "", project: Project?, listener: NotificationListener? = null, exception: SQLException) {
        CubaNotificationsManager.showNotification(caption, description
                , NotificationType.WARNING, project, listener, true)

        // Logs the caption as the message together with the exception's stack trace at warning
        // level.
        log.warn(caption, exception)
    }
}
