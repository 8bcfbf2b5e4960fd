/*
 * Detects a missing JDBC driver anywhere in the cause chain and tells the user which directory the
 * driver belongs in. The constructor fixes that directory once, from the OS and the run mode.
 * handle then tests each throwable against Oracle, MySQL and generic patterns, in that order, and
 * shows the first matching localized dialog.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;

public class JdbcDriverNotFoundHandler implements ExceptionHandler {

    private Messages messages;

    /**
     * Directory passed as the single argument to each description message.
     */
    private String libPath;

    public JdbcDriverNotFoundHandler(Messages messages, Config environment) {
        this.messages = messages ;
        // Non-Mac systems get a path under the user-home placeholder. On Mac the path depends on
        // environment.isRunFromElectron().
        if(!SystemUtils.IS_OS_MAC) {
            libPath = "${user.home}/.studiovendor/studio/lib";
        } else {
            if(environment.isRunFromElectron()) {
                libPath = "/Applications/Cuba Studio SE.app/Contents/Resources/app/studio/lib";
            } else {
                libPath = "/Applications/CUBA Studio.app/Contents/Java";
            }
        }
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        List<Throwable> causeChain = Throwables.getCausalChain(event.getThrowable());
        for (Throwable ex : causeChain) {
            Class exceptionType = ex.getClass();
            String message = ex.getMessage();

            // Each match needs exact class equality plus a substring of the message. For example,
            // a SQLException reading "No suitable driver found for jdbc:oracle:thin:..." picks the
            // Oracle dialog.
            if ((exceptionType.equals(ClassNotFoundException.class) && message.contains("oracle.jdbc.OracleDriver"))
                    || (exceptionType.equals(SQLException.class) && message.contains("No suitable driver found for jdbc:oracle:thin:"))) {
                app.showError(messages.getMessage("OracleJdbcDriverNotFoundExceptionHandler.caption"),
                        messages.getMessage("OracleJdbcDriverNotFoundExceptionHandler.description", new Object[]{libPath}));
                return true;
            }

            if ((exceptionType.equals(ClassNotFoundException.class) && message.contains("com.mysql.jdbc.Driver"))
                    || (exceptionType.equals(SQLException.class) && message.contains("No suitable driver found for jdbc:mysql:"))) {
                app.showError(messages.getMessage("MySqlJdbcDriverNotFoundExceptionHandler.caption"),
                        messages.getMessage("MySqlJdbcDriverNotFoundExceptionHandler.description", new Object[]{libPath}));
                return true;
            }

            // Any other "No suitable driver" SQLException uses the driver message itself as the
            // caption. The Oracle and MySQL checks run first for each throwable, so only the
            // remaining URLs reach this branch.
            if ((exceptionType.equals(SQLException.class) && message.contains("No suitable driver found for"))) {
                app.showError(message,
                        messages.getMessage("CustomJdbcDriverNotFoundExceptionHandler.description", new Object[]{libPath}));
                return true;
            }
        }

        // If nothing in the chain matches, the event is left for later handlers.
        return false;
    }
}
