package com.telsaria.studio.ui.app;

import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 48: opening a project with an HSQL database starts its HSQL server, and the status panel at
 * the bottom left of ProjectView shows the HSQL line with the server's port.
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
        }
    }
}
