/*
 * Rewrites the fixture project's settings.gradle and build.gradle so they hard-code the "app"
 * prefix. It then imports the project, sets the module prefix to "shop" on the project properties
 * page and checks the regenerated scripts. The order matters: the platform artifacts are installed
 * and the scripts rewritten before importProject, so the import reads the altered scripts. The
 * properties page is opened only after the properties-loaded check passes.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Project properties with a new module prefix, for a project whose Gradle scripts name the modules without a
 * modulePrefix variable: ProjectWriter recreates settings.gradle and build.gradle from the new-project templates
 * (pm/newProject/settings.gradle, pm/newProjectByVersion/6.4.0-unbounded/build.gradle for the project's platform).
 */
class ProjectPropertiesGradleScriptsTest {

    @TempDir
    Path dir;

    @Test
    void aNewModulePrefixRecreatesTheScriptsFromTheTemplates() throws Exception {
        // This constructor form is followed by an explicit importProject below, unlike the
        // one-argument form used by the navigator tests.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            // the project's platform app component (its page lists the project's repository and version)
            PlatformArtifacts.install(studio);
            for (String script : new String[]{"settings.gradle", "build.gradle"}) {
                // Both replacements together remove the variable: its declaration line is deleted
                // and each ${modulePrefix} becomes app, so project(":${modulePrefix}-core") turns
                // into project(":app-core").
                studio.write(script, studio.read(script).replace("def modulePrefix = 'app'\n", "")
                        .replace("${modulePrefix}", "app"));
            }
            studio.importProject();
            studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            // The condition clicks "edit" every time it is evaluated and holds only once the
            // properties page is current.
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });

            studio.ui(() -> {
                ProjectPropertiesPage page = (ProjectPropertiesPage) studio.page();
                // The prefix field is the text field showing "app", the value left by the rewrite
                // above.
                find(page.getPageLayout(), TextField.class, f -> "app".equals(f.getValue())).setValue("shop");
                click(page.getPageLayout(), "apply");
                // The confirmation dialog opened by apply is answered with "ok", which is what
                // starts the rewrite.
                click(studio.find(OptionsDialog.class, d -> true), "ok");
            });

            // The new prefix declaration is awaited instead of asserted at once; the remaining
            // checks read the script only after it has appeared.
            studio.await(() -> studio.read("build.gradle").contains("def modulePrefix = 'shop'"));
            String build = studio.read("build.gradle");
            // Each assertion passes the whole script as its message, so a failure shows what was
            // written.
            assertTrue(build.contains("ext.cubaVersion = '" + StudioSessionFixture.PLATFORM + "'\n    repositories {\n"
                    + "        mavenLocal()\n"), build);
            // The recreated script refers to modules through ${modulePrefix} again, unlike the
            // hard-coded script it replaced.
            assertTrue(build.contains("def coreModule = project(\":${modulePrefix}-core\")"), build);
            assertTrue(build.contains("group = 'com.company.sales'"), build);
            assertTrue(build.contains("dir = \"$rootDir/deploy/tomcat\""), build);
            assertTrue(build.contains("dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}"), build);
            String settings = studio.read("settings.gradle");
            // startsWith pins the order: the project name line comes first and the prefix
            // declaration second.
            assertTrue(settings.startsWith("rootProject.name = 'sales'\ndef modulePrefix = 'shop'\n"), settings);
            assertTrue(settings.contains("project(\":${modulePrefix}-web\").projectDir = new File(settingsDir, 'modules/web')"),
                    settings);
        }
    }
}
