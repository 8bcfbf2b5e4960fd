/*
 * Turns SQL connection failures into IDE warning notifications and logs each one at warn level.
 * handle accepts any SQLException and routes it by type and message text. HsqlConnectionException
 * gets an HSQL-specific message, a missing JDBC driver gets vendor advice, and everything else
 * gets a caption naming the data store when the exception carries one. Every path ends in
 * showWarningNotification, which adds a log link when there is nothing else to show. Clicked links
 * go to OpenDataStoreListener or small inline listeners, which expire the notification before
 * acting.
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
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import java.io.File
import java.net.BindException
import java.sql.SQLException
import javax.swing.event.HyperlinkEvent

class DbmsConnectionExceptionHandler : ExceptionHandler {

    /**
     * Returns true for every SQLException, even when no specific case matches, and false otherwise
     * so the event is left for other handlers.
     */
    override fun handle(event: ExceptionEvent, project: Project?): Boolean {
        val throwable = event.throwable
        if (throwable is SQLException) {
            if (throwable is HsqlConnectionException) {
                handleHsqlConnectionException(project, throwable)
            } else {
                val message = throwable.message
                // Driver problems are spotted only by these two substrings; the message is passed
                // on so the vendor can be read from it too.
                if (message != null && (message.contains("No suitable driver found") || message.contains("JDBC driver not found"))) {
                    handleNoDriverException(project, throwable, message)
                } else {
                    // Null for a plain SQLException; only CubaDbmsConnectionException carries the
                    // store.
                    val dataStore = (throwable as? CubaDbmsConnectionException)?.rdbmsStore

                    val caption = if (dataStore != null) {
                        // The main store is labelled main and others by quoted name, so a store
                        // named reports appears as "reports" in the caption.
                        val storeName = if (dataStore is MainDataStore) "main" else "\"${dataStore.name}\""
                        ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.namedCaption.rdbms", storeName, dataStore.dbProperties.descriptor)
                    } else {
                        ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.namedCaption")
                    }

                    var description = ""
                    var notificationListener: NotificationListener? = null
                    // Links need both a store and a project; without them description stays empty
                    // and showWarningNotification substitutes the log link.
                    if (dataStore != null && project != null) {
                        val cause = throwable.cause
                        // A port clash is reported above the links, using the bind error's own
                        // message.
                        if (cause is BindException) {
                            description += cause.message + "<br/>"
                        }
                        description += "<a href='$OPEN_DS_PROPERTIES_URL'>Open data store editor</a> | <a href='#see_log'>See log for details</a>"
                        val dbPropertiesUrl = dataStore.dbProperties.url
                        // The listener keeps the URL, not the store; the store is looked up again
                        // when the link is clicked.
                        notificationListener = OpenDataStoreListener(project, dbPropertiesUrl)
                    }

                    showWarningNotification(caption, description, project, notificationListener, throwable)
                }
            }

            return true
        }
        return false
    }

    inner class OpenDataStoreListener(
            val project: Project, val dbPropertiesUrl: String?) : NotificationListener {
        override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
            // Any click, on either link, dismisses the notification first.
            notification.expire()
            if (event.description == OPEN_DS_PROPERTIES_URL) {
                // Only RdbmsStore entries have dbProperties, so the others are filtered out; the
                // first store whose URL equals the saved one is opened, and if none matches the
                // click does nothing more.
                val dataStores = DataStore.getAll(StudioProject.getInstance(project))

                dataStores.filterIsInstance(RdbmsStore::class.java)
                        .firstOrNull { dbPropertiesUrl == it.dbProperties.url }
                        ?.let {
                            val messageBus = project.messageBus
                            // syncPublisher delivers editDataStore to the topic's subscribers
                            // during this call.
                            val publisher = messageBus.syncPublisher(DataStoreEditorListener.TOPIC)
                            publisher.editDataStore(it)
                        }
            } else {
                // Every other href, such as #see_log, opens idea.log in the log folder under the
                // IDE system path.
                RevealFileAction.openFile(File(File(PathManager.getSystemPath(), "log"), "idea.log"))
            }
        }
    }

    private fun handleHsqlConnectionException(project: Project?, exception: HsqlConnectionException) {
        // The message is wrapped in html so the br and anchor tags below render.
        val msgBuilder = StringBuilder("<html>")
        val exceptionMessage = exception.message
        if (!exceptionMessage.isNullOrBlank()) {
            msgBuilder.append(exceptionMessage)
        }

        val notificationListener: NotificationListener?
        val dbPropertiesUrl = exception.dbPropertiesUrl
        // Without a URL or a project no store can be looked up, so the cause's message and, for a
        // bind failure, a port hint are appended instead of links.
        if (dbPropertiesUrl.isNullOrBlank() || project == null) {
            notificationListener = null
            val cause = exception.cause
            if (cause != null) {
                if (!cause.message.isNullOrBlank()) {
                    msgBuilder.append("<br/><br/>")
                    msgBuilder.append(cause.message)
                }

                if (cause is BindException) {
                    // The port comes from the project's main database properties when there is a
                    // project, otherwise HsqlServer's default port.
                    val port = if (project != null) {
                        HsqlServer.getInstance().getPropertiesPort(StudioProject.getInstance(project).mainDbProperties)
                    } else {
                        HsqlServer.HSQLDB_DEFAULT_PORT
                    }
                    msgBuilder.append(ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.msgBindException", port))
                }
            }
        } else {
            // The data store editor link and the log link are written here. OpenDataStoreListener
            // opens idea.log for any href other than OPEN_DS_PROPERTIES_URL.
            msgBuilder.append("<br/>")
            msgBuilder.append("<a href='$OPEN_DS_PROPERTIES_URL'>Open data store editor</a> | <a href='#see_log'>See log for details</a>")

            notificationListener = OpenDataStoreListener(project, dbPropertiesUrl)
        }

        msgBuilder.append("</html>")

        showWarningNotification(ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.hsql.caption"), msgBuilder.toString(),
                project, notificationListener, exception)
    }

    /**
     * Picks the vendor from a JDBC URL prefix or driver class name in the message; Oracle is
     * tested first, so a message naming both vendors gets the Oracle caption.
     */
    private fun handleNoDriverException(project: Project?, exception: SQLException, message: String) {
        val caption: String
        val description: String
        val notificationListener: NotificationListener?

        when {
            message.contains("jdbc:oracle:thin:") ||
                    message.contains("oracle.jdbc.OracleDriver") -> { // oracle
                caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.oracle.caption")
                description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.checkSettings")
                // The click opens the settings page named Database Proprietary Drivers; project
                // may be null here.
                notificationListener = NotificationListener { notification, _ ->
                    notification.expire()
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, "Database Proprietary Drivers")
                }
            }
            message.contains("jdbc:mysql:") ||
                    message.contains("com.mysql.jdbc.Driver") -> { // mysql
                caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.mysql.caption")
                description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.checkSettings")
                notificationListener = NotificationListener { notification, _ ->
                    notification.expire()
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, "Database Proprietary Drivers")
                }
            }
            else -> {
                caption = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.caption")
                // Other drivers get no link; the description is filled in with
                // DbDriversManager.libFolderPath.
                description = ExceptionResourceBundle.message("DbmsConnectionExceptionHandler.customDb.description",
                        DbDriversManager.libFolderPath)
                notificationListener = null
            }
        }

        showWarningNotification(caption, description, project, notificationListener, exception)
    }

    private fun showWarningNotification(caption: String, description: String,
                                        project: Project?, notificationListener: NotificationListener?,
                                        exception: SQLException) {
        // An empty description with no listener would give a blank notification, so a log link
        // with its own listener is shown instead.
        if (notificationListener == null && description.isEmpty()) {
            val listener = NotificationListener { notification, _ ->
                notification.expire()
                RevealFileAction.openFile(File(File(PathManager.getSystemPath(), "log"), "idea.log"))
            }
            // The href is just #; the listener ignores which link was clicked.
            CubaNotificationsManager.showNotification(caption, "<a href='#'>See log for details</a>",
                    NotificationType.WARNING, project, listener, true)
        } else {
            CubaNotificationsManager.showNotification(caption, description,
                    NotificationType.WARNING, project, notificationListener, true)
        }

        // Logged in every case, with the caption as the log message and the exception attached.
        log.warn(caption, exception)
    }

    companion object {
        private val log = Logger.getInstance(DbmsConnectionExceptionHandler::class.java)

        /**
         * Compared with HyperlinkEvent.description, which carries the anchor's href text, to tell
         * the editor link from the log link.
         */
        const val OPEN_DS_PROPERTIES_URL = "#open_ds_properties"
    }
}
