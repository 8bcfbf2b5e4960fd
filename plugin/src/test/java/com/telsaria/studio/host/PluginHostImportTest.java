package com.telsaria.studio.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import that the host's command line runs on opening a folder, as the IDE's Gradle import does: the plug-in's
 * model builder reads the project's build script (as the host reads it), and the declared data service gives the
 * project the script's artifact group and, through its app component, the platform's version. The example project
 * opens so too, and its platform version is read from the build script that its root module holds.
 */
@Tag("ide")
class PluginHostImportTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theOpenedFolderTakesItsArtifactGroupAndPlatformFromItsBuildScript() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // the platform's global module as the IDE's Gradle import leaves its library (a class folder)
        write(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        write("lib/cuba-global/META-INF/cuba-app-component.xml", "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
        // the build's repository of the platform, a folder
        write("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml", "<metadata>\n  <versioning>\n    <versions>\n"
                + "      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        write("settings.gradle", "rootProject.name = 'demo'\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n"
                + "cuba {\n    artifact {\n        group = 'com.demo'\n        version = '0.1'\n    }\n"
                + "    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n"
                + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n"
                + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n");

        PluginHost host = new PluginHost(projectDir, root);
        assertTrue(host.importProject(), "the import did not end as imported");

        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        assertEquals("com.demo", studioProject.getArtifactGroup());
        assertEquals("7.2.5", studioProject.getCubaProject().getVersion());
    }

    @Test
    void theExampleProjectTakesItsPlatformVersionFromTheBuildScriptOfItsRootModule() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        Path example = Path.of("plugin/example-project");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.createDirectories(projectDir.resolve(example.relativize(file)).getParent());
                Files.copy(file, projectDir.resolve(example.relativize(file)));
            }
        }

        PluginHost host = new PluginHost(projectDir, root);
        assertTrue(host.importProject(), "the import did not end as imported");

        // its library is a class folder, not a cuba-global jar
        assertEquals("7.2.5", PlatformVersion.getVersion(host.getProject()));

        // the import also starts the server of the project's HSQL data store in the background, with its files in the
        // project folder: the test lets it start and stops it before the folder is deleted
        HsqlServer hsql = HsqlServer.getInstance();
        for (int i = 0; i < 300 && hsql.serversIsEmpty(); i++) {
            Thread.sleep(100);
        }
        hsql.destroy();
    }
}
