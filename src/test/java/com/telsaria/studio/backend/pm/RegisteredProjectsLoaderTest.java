/*
 * Checks how RegisteredProjectsLoader saves, lists and removes projects in projects.xml. Settings
 * are split by type. User settings are stored with the project entry, while project settings go to
 * the project folder and come back only through loadSettings. Saving writes a namespace into the
 * global module's metadata.xml when that file has none. Without metadata.xml, the loaded namespace
 * is derived from the project name. Read-only mode in Config stops saving. Each test finds its own
 * project by path, since the config folder may list others.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registered projects of projects.xml in the studio's config folder (Surefire's test home).
 */
class RegisteredProjectsLoaderTest {

    @TempDir
    Path dir;

    /**
     * Shared by the file processor and the loader, so setReadOnlyMode in a test reaches both.
     */
    private final Config config = new Config();

    /** No watch engine, VCS or event engine: FileProc then only writes. */
    static final BeanProvider NO_BEANS = new BeanProvider() {
        // getBean throws IllegalStateException, so any required lookup fails, while getBeanOrNull
        // gives null for every type.
        public <T> T getBean(Class<T> type) { throw new IllegalStateException(); }
        public <T> T getBeanOrNull(Class<T> type) { return null; }
        public void dispose() { }
    };

    private RegisteredProjectsLoader newLoader() {
        FileProc fileProc = new FileProc(NO_BEANS, config);
        return new RegisteredProjectsLoader(fileProc, config, (AppLock) null, new ProjectStudioSettings(fileProc),
                ProjectParserTest.newParser());
    }

    /**
     * Returns null when no listed project has this path, which is how removal and read-only mode
     * are checked.
     */
    private Project loaded(RegisteredProjectsLoader loader, Path path) {
        return loader.loadProjects().stream().filter(p -> p.getPath().equals(path.toString())).findFirst().orElse(null);
    }

    @Test
    void savedProjectLoadsBackWithSettingsAndNamespaceFromMetadata() throws Exception {
        Path metadata = Files.createDirectories(dir.resolve("modules/global/src")).resolve("metadata.xml");
        // The metadata file starts without a namespace, so saving has one to add.
        Files.writeString(metadata, "<metadata-model root-package=\"com.company.sales\"/>");
        RegisteredProjectsLoader loader = newLoader();
        Project project = new Project(dir.toString(), "Sales", "sales", null);
        project.getSettings().put("lastScreen", new SettingsValue("orders", SettingsType.USER));
        project.getSettings().put("theme", new SettingsValue("halo", SettingsType.PROJECT));

        loader.saveProjectAndSettings(project);
        // Saving fills in a missing namespace, but after the file gains its own, a second save
        // must leave it as it is.
        assertTrue(Files.readString(metadata).contains("namespace=\"sales\""), "namespace written to metadata.xml");
        Files.writeString(metadata, "<metadata-model namespace=\"crm\" root-package=\"com.company.sales\"/>");
        loader.saveProjectAndSettings(project);
        assertTrue(Files.readString(metadata).contains("namespace=\"crm\""), "an existing namespace is kept");

        // Loading takes the namespace and root package from metadata.xml, so crm wins over the
        // sales given when the project was built.
        Project back = loaded(loader, dir);
        assertEquals("Sales", back.getName());
        assertEquals("crm", back.getNamespace());
        assertEquals("com.company.sales", back.getRootPackage());
        assertEquals("orders", back.getSettingsValue("lastScreen"));
        // Only USER-typed settings come back from loadProjects; PROJECT-typed ones need
        // loadSettings.
        assertNull(back.getSettingsValue("theme"), "project settings stay out of projects.xml");
        loader.loadSettings(back);
        assertEquals("halo", back.getSettingsValue("theme"), "project settings come from the project folder");

        // After removal the path is no longer listed, so the lookup gives null.
        loader.removeProject(project);
        assertNull(loaded(loader, dir));
    }

    @Test
    void namespaceFallsBackToLettersOfTheNameAndReadOnlyModeWritesNothing() {
        RegisteredProjectsLoader loader = newLoader();
        // Without metadata.xml the namespace is built from the name's letters in lower case: "Big
        // Shop 2" loses its spaces and digit to give bigshop.
        Project project = new Project(dir.toString(), "Big Shop 2", "ignored", null);
        loader.saveProjectAndSettings(project);
        assertEquals("bigshop", loaded(loader, dir).getNamespace());
        loader.removeProject(project);

        Project digits = new Project(dir.toString(), "42", "ignored", null);
        // A name with no letters at all falls back to myproject.
        loader.saveProjectAndSettings(digits);
        assertEquals("myproject", loaded(loader, dir).getNamespace());
        loader.removeProject(digits);

        // In read-only mode the save writes nothing, so the project removed above stays absent.
        config.setReadOnlyMode(true);
        loader.saveProjectAndSettings(project);
        assertNull(loaded(loader, dir));
    }
}
