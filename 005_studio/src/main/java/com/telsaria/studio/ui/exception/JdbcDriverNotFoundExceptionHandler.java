/*
 * Recognises missing JDBC driver errors anywhere in the cause chain and shows a notification for
 * them. Two vendor-specific checks match a ClassNotFoundException naming a driver class, or an
 * SQLException saying no suitable driver exists for a given URL prefix. A generic check catches
 * any other no-suitable-driver SQLException. Each check formats its bundle description with a
 * library path chosen once in the constructor.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;

public class JdbcDriverNotFoundExceptionHandler implements ExceptionHandler {

    /**
     * Path inserted into the description messages. Outside macOS it keeps the literal ${user.home}
     * placeholder text unexpanded. On macOS it is one of two application bundle paths, picked by
     * config.isRunFromElectron().
     */
    private String jdbcLibPath;
    private Messages msg;

    public JdbcDriverNotFoundExceptionHandler(Messages msg, Config config) {
        this.msg = msg;
        if (!SystemUtils.IS_OS_MAC) {
            jdbcLibPath = "${user.home}/.telsaria/studio/lib";
        } else {
            if (config.isRunFromElectron()) {
                jdbcLibPath = "/Applications/Cuba Studio SE.app/Contents/Resources/app/studio/lib";
            } else {
                jdbcLibPath = "/Applications/CUBA Studio.app/Contents/Java";
            }
        }
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        List<Throwable> list = Throwables.getCausalChain(event.getThrowable());
        for (Throwable t : list) {
            // Classes are compared with equals, so subclasses of ClassNotFoundException or
            // SQLException never match.
            Class<? extends Throwable> throwableClass = (Class<? extends Throwable>) t.getClass();
            String throwableMessage = Strings.nullToEmpty(t.getMessage());
            if ((throwableClass.equals(ClassNotFoundException.class) && throwableMessage.contains("oracle.jdbc.OracleDriver")) ||
                    (throwableClass.equals(SQLException.class) && throwableMessage.contains("No suitable driver found for jdbc:oracle:thin:"))) {
                app.showWrapNotification(msg.get("OracleJdbcDriverNotFoundExceptionHandler.caption"),
                        msg.format("OracleJdbcDriverNotFoundExceptionHandler.description", jdbcLibPath));
                return true;
            }
            if ((throwableClass.equals(ClassNotFoundException.class) && throwableMessage.contains("com.mysql.jdbc.Driver")) ||
                    (throwableClass.equals(SQLException.class) && throwableMessage.contains("No suitable driver found for jdbc:mysql:"))) {
                app.showWrapNotification(msg.get("MySqlJdbcDriverNotFoundExceptionHandler.caption"),
                        msg.format("MySqlJdbcDriverNotFoundExceptionHandler.description", jdbcLibPath));
                return true;
            }
            // This check must stay after the vendor checks, because its text is a prefix of
            // theirs. For example, "No suitable driver found for jdbc:mysql:..." matches both, and
            // moving this check first would hide the vendor-specific message. Here the raw
            // exception message serves as the caption.
            if ((throwableClass.equals(SQLException.class) && throwableMessage.contains("No suitable driver found for"))) {
                app.showWrapNotification(throwableMessage,
                        msg.format("CustomJdbcDriverNotFoundExceptionHandler.description", jdbcLibPath));
                return true;
            }
        }
        return false;
    }
}
