/*
 * Turns SQL connection failures into IDE warning notifications and logs each one. The handle
 * method sends an HSQL failure, a missing-driver failure (detected from the message text) and any
 * other SQL failure down separate paths. Each path builds a caption, an HTML description and an
 * optional hyperlink listener, then calls showWarningNotification, which shows the notification
 * and logs the exception. The OpenDataStoreListener class matches the clicked link against
 * OPEN_DS_PROPERTIES_URL. It either opens the editor of the data store whose URL matches or
 * reveals the IDE log file.
 */
package com.telsaria.studio.backend.exceptions.handling

import com.telsaria.studio.backend.dbdrivers.DbDriversManager
import com.telsaria.studio.backend.ed.ddl.HsqlServer
import com.telsaria.studio.backend.events.DataStoreEditorListener
import com.telsaria.studio.backend.events.ExceptionEvent
import com.telsaria.studio.backend.exceptions.CubaDbmsConnectionException
import com.telsaria.studio.backend.exceptions.HsqlConnectionException
import com.telsaria.studio.backend.model.DataStore
import com.telsaria.studio.backend.model.MainDataStore
import com.telsaria.studio.backend.model.RdbmsStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.ExceptionResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.File
import java.net.BindException
import java.sql.SQLException
import javax.swing.event.HyperlinkEvent

class DbmsConnectionExceptionHandler : ExceptionHandler {

    /**
     * Claims only SQLException and returns false otherwise. The checks run in a fixed order: HSQL
     * first, then the driver message text, then the generic case. A missing-driver error therefore
     * never gets the data store link, even when it carries a store.
     */
    override fun handle(event: ExceptionEvent, project: Project?): Boolean {
        var handled = false
        val e = event.throwable
        if (e is SQLException) {
            if (e is HsqlConnectionException) {
                handleHsqlConnectionException(project, e)
            } else {
                val message = e.message
                if (message != null && (message.contains("No suitable driver found") || message.contains("JDBC driver not found"))) {
                    handleNoDriverException(project, e, message)
                } else {
                    // The store is null unless the exception carries one. In that case the caption
                    // is generic, the description stays empty and there is no listener, so
                    // showWarningNotification falls back to a bare log link.
                    val store = (e as? CubaDbmsConnectionException)?.rdbmsStore
                    val caption: String
                    if (store != null) {
                        // Names the store for the caption, for example a store named orders
                        // becomes "orders" in quotes, while the main store is always shown as
                        // main.
                        val storeName = if (store is MainDataStore) "main" else "\"${store.name}\""
                        caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.namedCaption.rdbms", storeName, store.dbProperties.descriptor)
                    } else {
                        caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.namedCaption")
                    }
                    var description = ""
                    var listener: NotificationListener? = null
                    // Both links need a listener, and that listener needs a non-null project to
                    // reach the message bus, so both links are added only when store and project
                    // are both known.
                    if (store != null && project != null) {
                        val cause = e.cause
                        // Only a BindException cause has its message put ahead of the links,
                        // followed by a line break.
                        description += if (cause is BindException) cause.message + "<br/>" else ""
                        description += "<a href='$OPEN_DS_PROPERTIES_URL'>Open data store editor</a> | <a href='#see_log'>See log for details</a>"
                        val url = store.dbProperties.url
                        // The double-bang operator throws NullPointerException if the store's
                        // properties have no URL.
                        listener = OpenDataStoreListener(project, url!!)
                    }
                    showWarningNotification(caption, description, project, listener, e)
                }
            }
            handled = true
        }
        return handled
    }

    private fun handleHsqlConnectionException(project: Project?, exception: HsqlConnectionException) {
        val builder = StringBuilder("<html>")

        val message = exception.message
        if (!message.isNullOrBlank()) {
            builder.append(message)
        }

        val dbPropertiesUrl = exception.dbPropertiesUrl
        // Without a properties URL and a project, the editor link cannot work. The cause's text is
        // written into the notification instead, with no listener attached.
        if (dbPropertiesUrl.isNullOrBlank() || project == null) {
            val cause = exception.cause
            if (cause != null) {
                if (!cause.message.isNullOrBlank()) {
                    builder.append("<br/><br/>").append(cause.message)
                }
                if (cause is BindException) {
                    // When a project is available, the port comes from the project's main database
                    // properties as read by the HSQL server.
                    val port = if (project != null) {
                        val projectSettings = StudioProject.getInstance(project)
                        HsqlServer.getInstance().getPropertiesPort(projectSettings.mainDbProperties)
                    } else {
                        // HSQLDB default port
                        9001
                    }
                    builder.append(ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.msgBindException", port))
                }
            }
            builder.append("</html>")

            val caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.caption")
            showWarningNotification(caption, builder.toString(), project, null, exception)
        } else {
            // On this branch dbPropertiesUrl is not blank and project is not null, so both
            // smart-cast to non-null for OpenDataStoreListener.
            builder.append("<br/>")
            builder.append("<a href='#see_log'>See log for details</a>").append("</html>")

            val caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.caption")
            val description = builder.toString()
            val openDSListener = OpenDataStoreListener(project, dbPropertiesUrl)
            showWarningNotification(caption, description, project, openDSListener, exception)
        }
    }

    private fun handleNoDriverException(project: Project?, exception: SQLException, message: String) {
        val caption: String
        val description: String
        val listener: NotificationListener?
        if (message.contains("jdbc:oracle:thin:") || message.contains("oracle.jdbc.OracleDriver")) {
            caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.oracle.caption")
            description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.checkSettings")
            // Any link click only dismisses the notification.
            listener = NotificationListener { notification, _ ->
                notification.expire()
            }
        } else if (message.contains("jdbc:mysql:") || message.contains("com.mysql.jdbc.Driver")) {
            caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.mysql.caption")
            description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.checkSettings")
            listener = NotificationListener { notification, _ ->
                notification.expire()
            }
        } else {
            caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.caption")
            // Any other database gets a description built from the drivers library folder path.
            description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.customDb.description", DbDriversManager.libFolderPath)
            listener = null
        }
        showWarningNotification(caption, description, project, listener, exception)
    }

    private fun showWarningNotification(caption: String, description: String, project: Project?, listener: NotificationListener?, exception: SQLException) {
        if (listener == null) {
            if (description.isEmpty()) {
                CubaNotificationsManager.showNotification(caption, "<a href='#'>See log for details</a>", NotificationType.WARNING, project, object : NotificationListener {
                    override fun hyperlinkUpdate(notification: Notification, hyperlinkEvent: HyperlinkEvent) {
                        notification.expire()
                        RevealFileAction.openFile(File(PathManager.getLogPath(), "idea.log"))
                    }
                }, true)
            } else {
                CubaNotificationsManager.showNotification(caption, description, NotificationType.WARNING, project, listener, true)
            }
        } else {
            CubaNotificationsManager.showNotification(caption, description, NotificationType.WARNING, project, listener, true)
        }

        log.warn(caption, exception)
    }

    /**
     * Handles both links the handler builds. The data store link opens that store's editor, and
     * any other link reveals the log file. The notification is dismissed first in either case.
     */
    inner class OpenDataStoreListener(val project: Project, val dbPropertiesUrl: String) : NotificationListener {
        override fun hyperlinkUpdate(notification: Notification, hyperlinkEvent: HyperlinkEvent) {
            notification.expire()
            if (hyperlinkEvent.description == OPEN_DS_PROPERTIES_URL) {
                val dataStores = DataStore.getAll(StudioProject.getInstance(project))
                val rdbmsStores = dataStores.filterIsInstance(RdbmsStore::class.java)
                // Picks the first relational store whose properties URL equals the one held here.
                // If none matches, the click only dismisses the notification.
                val dataStore = rdbmsStores.firstOrNull { dbPropertiesUrl == it.dbProperties.url }
                if (dataStore != null) {
                    // Asks the editor to open by publishing editDataStore synchronously on the
                    // project message bus to DataStoreEditorListener.TOPIC subscribers.
                    val publisher = project.messageBus.syncPublisher(DataStoreEditorListener.TOPIC)
                    publisher.editDataStore(dataStore)
                }
            } else {
                // Reveals the same idea.log file under PathManager.getLogPath() that the "See log"
                // fallback opens.
                RevealFileAction.openFile(File(PathManager.getLogPath(), "idea.log"))
            }
        }
    }

    companion object {
        /**
         * This anchor is used both in the link markup and in the listener's comparison, so
         * changing it in one place breaks the other.
         */
        const val OPEN_DS_PROPERTIES_URL = "#open_ds_properties"

        private val log = Logger.getInstance(DbmsConnectionExceptionHandler::class.java)
    }
}
