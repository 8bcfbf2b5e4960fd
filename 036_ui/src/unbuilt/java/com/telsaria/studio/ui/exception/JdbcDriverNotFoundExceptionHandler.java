/*
 * Detects a missing Oracle or MySQL JDBC driver by walking the cause chain and checking each
 * link's exact class and message text. On a match it shows a driver-specific message and returns
 * true; otherwise it returns false so later handlers run.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;

import javax.annotation.Nullable;

public class JdbcDriverNotFoundExceptionHandler implements ExceptionHandler {

    private Messages messages;

    public JdbcDriverNotFoundExceptionHandler(Messages messages) {
        this.messages = messages;
    }

    @Override
    public boolean handle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        if (errorInfo.getThrowable() == null) {
            return false;
        }
        for (Throwable t : Throwables.getCausalChain(errorInfo.getThrowable())) {
            Class<?> exceptionClass = t.getClass();
            // The exact class comparisons below mean subclasses of ClassNotFoundException or
            // SQLException never match, and a null message is treated as empty so contains still
            // works.
            String message = Strings.nullToEmpty(t.getMessage());
            // Oracle matches when a ClassNotFoundException names the Oracle driver class or a
            // SQLException reports no suitable driver for a jdbc:oracle:thin: URL.
            if((exceptionClass.equals(ClassNotFoundException.class) && message.contains("oracle.jdbc.OracleDriver"))
                    || (exceptionClass.equals(SQLException.class) && message.contains("No suitable driver found for jdbc:oracle:thin:"))) {
                app.showMessage(messages.getMessage("OracleJdbcDriverNotFoundExceptionHandler.caption"),
                        messages.getMessage("OracleJdbcDriverNotFoundExceptionHandler.description"));
                return true;
            }
            // The same two tests for MySQL. Each link is checked for Oracle first, then MySQL, and
            // the first link that matches decides.
            if((exceptionClass.equals(ClassNotFoundException.class) && message.contains("com.mysql.jdbc.Driver"))
                    || (exceptionClass.equals(SQLException.class) && message.contains("No suitable driver found for jdbc:mysql:"))) {
                app.showMessage(messages.getMessage("MySqlJdbcDriverNotFoundExceptionHandler.caption"),
                        messages.getMessage("MySqlJdbcDriverNotFoundExceptionHandler.description"));
                return true;
            }
        }
        return false;
    }
}
