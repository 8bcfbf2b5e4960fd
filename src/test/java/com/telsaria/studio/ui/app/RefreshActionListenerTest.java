package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;
import com.vaadin.ui.Label;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The toolbar's (re)start with an update script that the project's database has not applied: the
 * start's database checks show it, and "continue" (RefreshActionListener) goes on with the remaining
 * checks, which pass, to the restart of the application server.
 */
class RefreshActionListenerTest {

    @TempDir
    Path dir;

    @Test
    void continuingPastUnappliedScriptsRestarts() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir,
                s -> s.write("modules/core/db/update/hsql/19/190101-1-addNote.sql", "alter table SEC_USER add NOTE varchar(50);\n"))) {
            // The first start finds the database without its required tables (and starts its server).
            studio.ui(() -> studio.button("(Re)start (Ctrl+Shift+F9)").click());
            OptionsDialog required = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            studio.ui(() -> click(required, "ToolsPanel.dbOutdated.cancel"));
            try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", "");
                 Statement s = c.createStatement()) {
                s.execute("create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300) primary key, CREATE_TS timestamp, IS_INIT integer)");
                s.execute("create table SEC_USER (ID varchar(36) primary key)");
            }

            studio.ui(() -> studio.button("(Re)start (Ctrl+Shift+F9)").click());
            UnappliedScriptsDialog scripts = studio.ui(() -> studio.find(UnappliedScriptsDialog.class, d -> true));
            assertNotNull(scripts, "the unapplied update script is shown");
            Label console = studio.ui(() -> find(studio.find(ConsolePanel.class, c -> true), Label.class,
                    l -> "console-content".equals(l.getStyleName())));
            assertFalse(String.valueOf(console.getValue()).contains("Restarting the application server"));
            studio.ui(() -> click(scripts, "UnappliedScriptsDialog.continueBtn"));
            studio.await(() -> String.valueOf(console.getValue()).contains("Restarting the application server"));
        }
    }
}
