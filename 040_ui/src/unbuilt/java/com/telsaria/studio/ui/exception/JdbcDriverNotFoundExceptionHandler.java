/*
 * Recognizes a missing Oracle or MySQL JDBC driver anywhere in an error's causal chain. On a match
 * it shows that database's localized caption and description and returns true; otherwise it
 * returns false.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

public class JdbcDriverNotFoundExceptionHandler implements ExceptionHandler {
    private Messages context;

    public JdbcDriverNotFoundExceptionHandler(Messages context) {
        this.context = context;
    }

    @Override
    public boolean handle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        List<Throwable> throwables = Throwables.getCausalChain(errorInfo.getThrowable());
        for (Throwable throwable : throwables) {
            // Classes are compared exactly, so subclasses of SQLException or
            // ClassNotFoundException never match.
            Class exceptionClass = throwable.getClass();
            // A null message becomes an empty string, so the contains checks below cannot fail on
            // null.
            String message = Strings.nullToEmpty(throwable.getMessage());

            // && binds tighter than ||, so each side pairs a class with its own text; an
            // SQLException reading "No suitable driver found for jdbc:oracle:thin:" plus anything
            // after it takes the Oracle branch.
            if (exceptionClass.equals(ClassNotFoundException.class) && message.contains("oracle.jdbc.OracleDriver") ||
                    exceptionClass.equals(SQLException.class) && message.contains("No suitable driver found for jdbc:oracle:thin:")) {
                app.showError(context.getMessage("OracleJdbcDriverNotFoundExceptionHandler.caption"),
                        context.getMessage("OracleJdbcDriverNotFoundExceptionHandler.description"));
                return true;
            }
            else if (exceptionClass.equals(ClassNotFoundException.class) && message.contains("com.mysql.jdbc.Driver") ||
                    exceptionClass.equals(SQLException.class) && message.contains("No suitable driver found for jdbc:mysql:")) {
                app.showError(context.getMessage("MySqlJdbcDriverNotFoundExceptionHandler.caption"),
                        context.getMessage("MySqlJdbcDriverNotFoundExceptionHandler.description"));
                return true;
            }
        }
        return false;
    }
}
