package com.telsaria.studio.ui.exception;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.nio.file.Path;
import java.sql.SQLException;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 60: the error dialogs of ExceptionHandlers, reached by the studio's own work. Opening a project
 * whose HSQL port (9010, from its context.xml) is taken by another HSQL server: the project's HSQL start fails, and
 * HsqlConnectionExceptionHandler says so; opening a project on MySQL, whose JDBC driver the user has
 * to add to the studio's lib folder: JdbcDriverNotFoundExceptionHandler says so.
 */
class ErrorDialogsTest {

    @TempDir
    Path dir;

    @Test
    void busyHsqlPortIsReported() throws Exception {
        Server other = new Server(); // another project's HSQL server
        other.setSilent(true);
        other.setDatabaseName(0, "other");
        other.setDatabasePath(0, "mem:other");
        other.setPort(9010);
        other.start();
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            awaitNotification(studio, "HsqlConnectionExceptionHandler.caption");
        } finally {
            other.shutdown();
        }
    }

    @Test
    void missingMySqlDriverIsReported() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            studio.write("modules/core/web/META-INF/context.xml", "<Context>\n    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\"\n"
                    + "              driverClassName=\"com.mysql.jdbc.Driver\" username=\"cuba\" password=\"cuba\"\n"
                    + "              url=\"jdbc:mysql://localhost:3306/sales\"/>\n</Context>\n");
            studio.importProject();
            awaitNotification(studio, "MySqlJdbcDriverNotFoundExceptionHandler.caption");
        }
    }

    @Test
    void anErrorWithASqlCauseWithoutMessageIsStillReported() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // JdbcDriverNotFoundExceptionHandler reads every cause's message before the default handler runs
            studio.app.getBean(EventEngine.class).post(new ExceptionEvent(this,
                    new IllegalStateException("Reading the tables failed", new SQLException())));
            awaitNotification(studio, "Reading the tables failed");
        }
    }

    private static void awaitNotification(StudioSessionFixture studio, String caption) throws InterruptedException {
        studio.await(() -> {
            try {
                return studio.notifications().stream().anyMatch(n -> n.startsWith(caption));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
