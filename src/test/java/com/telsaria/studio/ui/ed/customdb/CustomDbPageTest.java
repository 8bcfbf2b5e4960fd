/*
 * Drives the custom database type page through a studio session on a temporary project and checks
 * the files it writes and how the loader reads them back. The first test fills the page's two text
 * fields, which it finds by their default values, submits with Ctrl+Enter, reopens the project and
 * asks the CustomDbLoader bean for the type. The second writes a broken script straight to disk,
 * calls the loader itself, and waits for the console label to show the error. UI work runs inside
 * studio.ui, and asynchronous results are checked through studio.await.
 */
package com.telsaria.studio.ui.ed.customdb;

import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * "Custom database type" of the Project properties navigator: OK writes the type's properties, its DDL generator
 * and the generator's delegate into the core module from the studio's templates, and the project opened again
 * offers the type with the properties its script gives. A properties script that does not compile is reported in
 * the console.
 */
class CustomDbPageTest {

    /**
     * Folder under the project root for the type id my_db; every checked path is resolved against
     * it, so changing the id typed below means changing this prefix too.
     */
    static final String DB = "modules/core/src/com/telsaria/studio/db/my_db/";

    @TempDir
    Path dir;

    @Test
    void okWritesTheTypeAndTheReopenedProjectReadsItBack() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> {
                click(studio.find(ProjectNavigatorContent.class, c -> true), "ProjectNavigatorContent.customDb");
                // The id and caption fields are told apart only by their default values, custom
                // and Custom Database, so each lookup must happen before that field is changed.
                find(studio.page().getPageLayout(), TextField.class, f -> "custom".equals(f.getValue())).setValue("my_db");
                find(studio.page().getPageLayout(), TextField.class, f -> "Custom Database".equals(f.getValue())).setValue("My database");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            assertNull(studio.page(), "OK closes the page");
            // File names are derived from the id: my_db turns into the MyDb prefix, as these two
            // paths show.
            assertTrue(Files.exists(studio.projectDir.resolve(DB + "MyDbDbProperties.groovy")));
            assertTrue(Files.exists(studio.projectDir.resolve(DB + "MyDbDdlGenerator.groovy")));
            // The delegate's file name has no type prefix, but its package must match the folder,
            // com.telsaria.studio.db.my_db.
            assertTrue(studio.read(DB + "DdlGeneratorDelegate.groovy").startsWith("package com.telsaria.studio.db.my_db\n"));

            // The checks below run after a reopen, so they see what the loader reads from the
            // written files rather than the page's in-memory state.
            studio.reopenProject();

            CustomDbLoader loader = studio.ui(() -> studio.app.getBean(CustomDbLoader.class));
            CustomDbType type = loader.getTypes().stream().filter(t -> "my_db".equals(t.getId())).findFirst().orElse(null);
            assertNotNull(type, "the type is read back");
            assertEquals("My database", type.getCaption());
            // The URL prefix is never typed on the page; it can only come from the generated
            // properties script for my_db.
            assertEquals("jdbc:my_db://", loader.getDbProperties("my_db").getUrlPrefix());
            assertNotNull(type.getDdlGenerator());
        }
    }

    @Test
    void aPropertiesScriptThatDoesNotCompileIsReportedInTheConsole() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // The unclosed class body makes the Groovy script fail to compile; it is written
            // directly, without going through the page.
            Path script = studio.write(DB + "MyDbDbProperties.groovy", "class MyDbDbProperties {\n");
            CustomDbLoader loader = studio.ui(() -> studio.app.getBean(CustomDbLoader.class));
            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            // The console text lives in the label with style name console-content; the reference
            // is kept so the wait below can poll its value.
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            studio.ui(() -> loader.loadCustomDb(script.toFile(), null));
            // The report arrives asynchronously, so the label is polled; String.valueOf turns a
            // null value into text instead of failing.
            studio.await(() -> String.valueOf(text.getValue()).contains("Cannot load custom database properties"));
        }
    }
}
