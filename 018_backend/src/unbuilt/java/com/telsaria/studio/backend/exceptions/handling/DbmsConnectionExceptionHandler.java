/*
 * Turns database connection failures into IDE warning notifications and logs them; any other
 * exception is declined by returning false. An HSQL failure gets an HTML message built from the
 * exception and its cause, with a port hint added when the cause is a BindException. A message
 * reporting a missing Oracle or MySQL JDBC driver gets a notification whose hyperlink listener
 * opens the settings dialog on the drivers page. Any other message is shown as it is under a
 * generic title, and a null message gives an empty description.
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
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ex.ConfigurableVisitor;
import com.intellij.openapi.options.newEditor.SettingsDialogFactory;
import com.intellij.openapi.project.Project;

import java.net.BindException;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbmsConnectionExceptionHandler implements ExceptionHandler {

  private Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public boolean handle(ExceptionEvent event, Project project) {
    // False tells the caller that this handler did not handle the event; every other path ends by
    // returning true.
    if (!(event.getThrowable() instanceof DbmsConnectionException))
      return false;

    NotificationListener listener = null;

    //treat DbmsConnectionException
    DbmsConnectionException throwable = (DbmsConnectionException) event.getThrowable();

    String title;
    String description;
    //treat HsqlConnectionException
    if (event.getThrowable() instanceof HsqlConnectionException) {
      StudioProject studioProject = StudioProject.getInstance(project);
      HsqlServer hsqlServer = HsqlServer.getInstance();
      // Falls back to 9001 when no StudioProject exists for this IDE project; the port is used
      // only in the BindException hint.
      int dbPort = (studioProject != null) ? hsqlServer.getPropertiesPort(studioProject.getMainDbProperties()) : 9001;

      title = ExceptionResourceBundle.message("HsqlConnectionExceptionHandler.caption");
      StringBuilder builder = new StringBuilder();
      builder.append("<html>");
      // Blank messages are skipped, so an exception with no text and no cause yields just the
      // empty html wrapper.
      if(StringUtils.isNotBlank(throwable.getMessage()))
        builder.append(throwable.getMessage());
      if (throwable.getCause() != null) {
        if(StringUtils.isNotBlank(throwable.getCause().getMessage())){
          // The blank lines separate the cause's text from the exception's own message.
          builder.append("<br/><br/>");
          builder.append(throwable.getCause().getMessage());
        }
        // The port hint is added whenever the cause is a BindException, even if the cause's own
        // message was blank and therefore omitted.
        if (throwable.getCause() instanceof BindException) {
          builder.append(ExceptionResourceBundle.message("HsqlConnectionExceptionHandler.msgBindException", dbPort));
        }
      }
      builder.append("</html>");
      description = builder.toString();
    } else if (throwable.getMessage() != null) {
      String message = throwable.getMessage();
      // Matched as a substring of the message, so any URL that starts with this prefix selects the
      // Oracle branch.
      if (message.contains("No suitable driver found for jdbc:oracle:thin:")) {
        title = ExceptionResourceBundle.message("OracleJdbcDriverNotFoundExceptionHandler.caption");
        description = ExceptionResourceBundle.message("JdbcDriverNotFoundExceptionHandler.description");
        //set listener to open the drivers settings
        listener = (notification, hyperlinkEvent) -> {
          // Expiring the notification first stops its link from being used again; the dialog then
          // receives only the non-empty groups and has the page titled by the drivers bundle entry
          // preselected.
          notification.expire();
          ConfigurableGroup[] configurableGroups = StreamEx.of(ShowSettingsUtilImpl.getConfigurableGroups(project, true))
              .filter(group -> group.getConfigurables().length > 0)
              .toArray(ConfigurableGroup.class);
          Configurable byName = new ConfigurableVisitor.ByName(DbDriversBundle.message("DriversConfigurationDialog.title")).find(configurableGroups);
          SettingsDialogFactory.getInstance().create(project, configurableGroups, byName, "").show();
        };

      } else if (message.contains("No suitable driver found for jdbc:mysql:")) {
        title = ExceptionResourceBundle.message("MySqlJdbcDriverNotFoundExceptionHandler.caption");
        description = ExceptionResourceBundle.message("JdbcDriverNotFoundExceptionHandler.description");
        //set listener to open the drivers settings
        listener = (notification, hyperlinkEvent) -> {
          // Same behaviour as the Oracle listener; only the title differs between the two
          // branches.
          notification.expire();
          ConfigurableGroup[] configurableGroups = StreamEx.of(ShowSettingsUtilImpl.getConfigurableGroups(project, true))
              .filter(group -> group.getConfigurables().length > 0)
              .toArray(ConfigurableGroup.class);
          Configurable byName = new ConfigurableVisitor.ByName(DbDriversBundle.message("DriversConfigurationDialog.title")).find(configurableGroups);
          SettingsDialogFactory.getInstance().create(project, configurableGroups, byName, "").show();
        };
      } else {
        // An unrecognised message is passed through unchanged as the notification body.
        title = "Error Connecting to Database";
        description = message;
      }
    } else {
      title = "Error Connecting to Database";
      description = "";
    }

    // The listener stays null for every case except the two missing-driver cases, so only those
    // notifications react to link clicks.
    CubaNotificationsManager.showNotification(title, description, NotificationType.WARNING, project, listener, true);
    // The notification title is also used as the log message, and the stack trace is attached.
    log.warn(title, throwable);
    return true;
  }
}
