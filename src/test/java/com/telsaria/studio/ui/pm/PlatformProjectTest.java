package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Label;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Opening a project with app components (jobs 6 and 9): Projects > Import of a project whose
 * build.gradle lists the platform as app component and takes mavenLocal() gives it its base project,
 * whose sources the studio unpacks from the local Maven repository (offline) into its cache and
 * reads the platform's entities from.
 */
class PlatformProjectTest {

    @TempDir
    Path dir;

    @Test
    void importedProjectHasThePlatformAndItsEntities() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            assertEquals("[cuba]", project.getOwnBaseProjects().toString());
            CubaProject cuba = project.getCubaProject();
            assertEquals(StudioSessionFixture.PLATFORM, cuba.getGroup().getVersion());

            Path cache = Studio.getConfPath().resolve("cache").resolve(PlatformArtifacts.GROUP)
                    .resolve(StudioSessionFixture.PLATFORM);
            assertTrue(Files.exists(cache.resolve("cuba-global/loaded")), "the sources are unpacked");
            assertTrue(Files.exists(cache.resolve("cuba-global/com/telsaria/cuba/security/entity/User.java")));
            studio.await(() -> Files.exists(cache.resolve("cuba-core/db/10-cuba/init/hsql/create-db.sql")));

            Entity user = cuba.getAllEntities().stream().filter(e -> "sec$User".equals(e.getName())).findFirst()
                    .orElseThrow(() -> new AssertionError("sec$User is not loaded: " + cuba.getAllEntities()));
            assertEquals("SEC_USER", user.getTable());
            assertEquals("StandardEntity", user.getParent().getClassName(), "its parent is found in the platform");
            assertEquals("[login]", user.getAttributes().stream().map(EntityAttribute::getName)
                    .collect(Collectors.toList()).toString());

            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            studio.await(() -> String.valueOf(text.getValue())
                    .contains("Loading sources for com.telsaria.cuba:cuba-global:" + StudioSessionFixture.PLATFORM));
            // the platform's screens file, named in the project's properties, is not the project's: its screens still load
            studio.await(() -> project.getScreens().stream().anyMatch(screen -> "sales$Customer.browse".equals(screen.getId())));
        }
    }
}
