/*
 * Two tests open a project with PlatformArtifacts.openPlatformProject and check what the studio
 * builds from the platform found in the local Maven repository. The first checks the platform base
 * project: its version, its sources unpacked into the cache under group and version, the User
 * entity with its parent and attributes, the console's loading message, and the screens. The
 * second uses the opening callback to write an add-on's jars and pom into the local repository
 * with writeAddon and to list the add-on in build.gradle, then checks that it becomes a second
 * base project that depends on the platform. Its finally block deletes the add-on's artifacts and
 * cache folders.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.cuba.PlatformRepository;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Label;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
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
        // The callback receives the fixture so that it can change the project's files; here it
        // changes nothing.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // The list's toString is compared, so "[cuba]" means exactly one own base project,
            // named cuba.
            assertEquals("[cuba]", project.getOwnBaseProjects().toString());
            CubaProject cuba = project.getCubaProject();
            assertEquals(StudioSessionFixture.PLATFORM, cuba.getGroup().getVersion());

            // The cache path is the conf folder's cache, then the platform's group, then its
            // version.
            Path cache = Studio.getConfPath().resolve("cache").resolve(PlatformRepository.GROUP)
                    .resolve(StudioSessionFixture.PLATFORM);
            // The loaded file inside cuba-global is taken as the sign that its sources were
            // unpacked.
            assertTrue(Files.exists(cache.resolve("cuba-global/loaded")), "the sources are unpacked");
            assertTrue(Files.exists(cache.resolve("cuba-global/com/telsaria/cuba/security/entity/User.java")));
            // This is awaited rather than asserted, so cuba-core's files may appear after the
            // checks above.
            studio.await(() -> Files.exists(cache.resolve("cuba-core/db/10-cuba/init/hsql/create-db.sql")));

            // The failure message lists every loaded entity, so a miss shows what was read
            // instead.
            Entity user = cuba.getAllEntities().stream().filter(e -> "sec$User".equals(e.getName())).findFirst()
                    .orElseThrow(() -> new AssertionError("sec$User is not loaded: " + cuba.getAllEntities()));
            assertEquals("SEC_USER", user.getTable());
            assertEquals("StandardEntity", user.getParent().getClassName(), "its parent is found in the platform");
            // The names are printed as a list, so login must be the only attribute read for User.
            assertEquals("[login]", user.getAttributes().stream().map(EntityAttribute::getName)
                    .collect(Collectors.toList()).toString());

            ConsolePanel console = studio.ui(() -> studio.find(ConsolePanel.class, c -> true));
            Label text = studio.ui(() -> find(console, Label.class, l -> "console-content".equals(l.getStyleName())));
            // String.valueOf keeps the poll from failing while the label's value is still null.
            studio.await(() -> String.valueOf(text.getValue())
                    .contains("Loading sources for com.telsaria.cuba:cuba-global:" + StudioSessionFixture.PLATFORM));
            // the platform's screens file, named in the project's properties, is not the project's: its screens still load
            studio.await(() -> project.getScreens().stream().anyMatch(screen -> "sales$Customer.browse".equals(screen.getId())));
        }
    }

    /**
     * An app component of another group, with its descriptor and pom in the local repository, comes
     * from its descriptor and depends on the platform project the project already has.
     */
    @Test
    void appComponentIsMadeFromItsDescriptorAndDependsOnThePlatform() throws Exception {
        Path m2 = Paths.get(System.getProperty("user.home"), ".m2", "repository", "com", "company", "addon");
        // The cache root is resolved before the fixture opens, so that the finally block can clear
        // the add-on's entries.
        Path cache = Studio.getConfPath().resolve("cache");
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> {
            try {
                // The 1.0 folder matches the coordinates that are added to build.gradle below.
                writeAddon(m2.resolve("addon-global").resolve("1.0"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The appComponent line goes right after the line that ends in $cubaVersion"); if that
            // text is absent, replace leaves the file unchanged.
            s.write("build.gradle", s.read("build.gradle").replace("$cubaVersion\")\n",
                    "$cubaVersion\")\n    appComponent(\"com.company.addon:addon-global:1.0\")\n"));
        })) {
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            assertEquals("[cuba, addon]", project.getOwnBaseProjects().toString());
            // Index 1 is the add-on, following the order asserted just above.
            ComponentBaseProject addon = (ComponentBaseProject) project.getOwnBaseProjects().get(1);
            assertEquals("1.0", addon.getVersion());
            // assertSame requires the very instance the project holds as its platform, not an
            // equal one.
            assertSame(project.getCubaProject(), addon.getDependsOn().iterator().next());
            assertEquals(StudioSessionFixture.PLATFORM, addon.getCubaVersion(), "read from its pom");
            // The test waits until an entity has a parent, which here can only be StandardEntity
            // taken from the platform.
            studio.await(() -> addon.getAllEntities().stream().anyMatch(e -> e.getParent() != null));
            assertEquals("addon$Note", addon.getAllEntities().iterator().next().getName());
        } finally {
            // Deleting in finally removes the artifacts and cache folders even when an assertion
            // fails.
            PlatformArtifacts.delete(m2);
            PlatformArtifacts.delete(cache.resolve("com.company.addon"));
            PlatformArtifacts.delete(cache.resolve("__pom__"));
        }
    }

    /**
     * Fills an add-on version folder: a jar holding only app-component.xml, a sources jar with the
     * descriptor, persistence.xml and the Note entity, and a pom.
     */
    static void writeAddon(Path dir) throws IOException {
        Files.createDirectories(dir);
        // The descriptor depends on the platform's group and declares one global module, whose
        // persistenceConfig value starts with + to add the add-on's persistence.xml.
        String descriptor = "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\" dependsOn=\""
                + PlatformRepository.GROUP + "\">\n    <module name=\"global\" blocks=\"*\">\n"
                + "        <artifact name=\"addon-global\" appJar=\"true\"/>\n"
                + "        <property name=\"cuba.persistenceConfig\" value=\"+com/company/addon/persistence.xml\"/>\n"
                + "    </module>\n</app-component>\n";
        PlatformRepository.jar(dir.resolve("addon-global-1.0.jar"), Map.of("com/company/addon/app-component.xml", descriptor));
        PlatformRepository.jar(dir.resolve("addon-global-1.0-sources.jar"), Map.of(
                "com/company/addon/app-component.xml", descriptor,
                "com/company/addon/persistence.xml", "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\">\n"
                        + "    <persistence-unit name=\"addon\"><class>com.company.addon.entity.Note</class></persistence-unit>\n"
                        + "</persistence>\n",
                "com/company/addon/entity/Note.java", "package com.company.addon.entity;\n\n"
                        + "import javax.persistence.Entity;\nimport javax.persistence.Table;\n"
                        + "import com.telsaria.cuba.core.entity.StandardEntity;\n\n"
                        + "@Entity(name = \"addon$Note\")\n@Table(name = \"ADDON_NOTE\")\npublic class Note extends StandardEntity {\n}\n"));
        // The pom's single cuba-global dependency is where the add-on's platform version is read
        // from.
        Files.writeString(dir.resolve("addon-global-1.0.pom"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
                + "    <groupId>com.company.addon</groupId><artifactId>addon-global</artifactId><version>1.0</version>\n"
                + "    <dependencies>\n        <dependency><groupId>" + PlatformRepository.GROUP + "</groupId>"
                + "<artifactId>cuba-global</artifactId><version>" + StudioSessionFixture.PLATFORM + "</version></dependency>\n"
                + "    </dependencies>\n</project>\n");
    }
}
