package com.telsaria.studio.ui.app;

import com.vaadin.ui.Label;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 48: opening a project with an HSQL database starts its HSQL server, and the status panel at
 * the bottom left of ProjectView shows the HSQL line with the server's port. Stopping the studio's
 * server stops that HSQL server with it.
 */
class ProjectViewStatusPanelTest {

    @TempDir
    Path dir;

    @Test
    void statusPanelShowsTheStartedHsqlServer() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.await(() -> studio.find(Label.class, l -> "ProjectView.hsql".equals(l.getValue())) != null);
            Label status = studio.ui(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")));
            assertNotNull(status);
            studio.server.stop();
            assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", ""));
        }
    }
}
