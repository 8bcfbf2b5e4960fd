/*
 * Builds a small project folder on disk and checks that the host's import leaves UTF-8 as the
 * project default, the properties-file default and the IDE default. The folder holds an IDE module
 * list with one module rooted at the folder itself, and a Gradle library whose class root holds an
 * app-component descriptor. It also holds a local Maven-style repository listing the library's
 * version, and Gradle scripts that depend on that version. Both charsets are set to ISO-8859-1
 * after the host opens the project and before importProject runs. A UTF-8 result therefore comes
 * from the import itself.
 */
package com.telsaria.studio.backend.importprj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.telsaria.studio.host.HostEncodingManager;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared project component that sets the default charsets: on a folder whose project and IDE default
 * charsets are another one and whose properties files have none, the host's import of the folder leaves UTF-8
 * as all three.
 */
@Tag("ide")
class DefaultPropertiesUpdaterTest {
    @TempDir
    Path projectDir;

    /**
     * Parent of the host and its project. Disposing it in tearDown closes them.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the path under the temporary folder and creates any missing parent folders. It then
     * writes the text as UTF-8, replacing a file already there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void anImportSetsTheDefaultCharsetsToUtf8() throws Exception {
        // The module list names a single module file, and $PROJECT_DIR$ is the IDE macro for the
        // project folder.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content URL goes up two levels from .idea/modules, so the module's root is the
        // project folder itself.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // the platform's global module as the IDE's Gradle import leaves its library, and the build's repository of it
        write(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        // The app-component descriptor sits in the library's class root, lib/cuba-global. It names
        // the module global and its artifact.
        write("lib/cuba-global/META-INF/cuba-app-component.xml", "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
        // Metadata in the repository folder that build.gradle names with file:$rootDir/repo, under
        // the group's and artifact's path. It lists 7.2.5, the same version as the library and the
        // build script.
        write("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml", "<metadata>\n  <versioning>\n    <versions>\n"
                + "      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        write("settings.gradle", "rootProject.name = 'demo'\n");
        // cubaVersion is 7.2.5, so the appComponent dependency resolves to
        // com.telsaria.cuba:cuba-global:7.2.5. That is the same coordinate as the library name
        // above.
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n"
                + "cuba {\n    artifact {\n        group = 'com.demo'\n        version = '0.1'\n    }\n"
                + "    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n"
                + "repositories {\n    maven {\n        url \"file:$rootDir/repo\"\n    }\n}\n"
                + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        // The project's own encoding settings, looked up as a project service.
        EncodingProjectManager projectEncodings = ServiceManager.getService(host.getProject(), EncodingProjectManager.class);
        EncodingManager ideEncodings = EncodingManager.getInstance();
        // the project and the IDE set to another charset before the import
        HostEncodingManager.setDefaultCharsetName(projectEncodings, "ISO-8859-1");
        HostEncodingManager.setDefaultCharsetName(ideEncodings, "ISO-8859-1");

        // importProject reports whether the import ended as imported. A false result fails here,
        // before the charsets are checked.
        assertTrue(host.importProject(), "the import did not end as imported");

        assertEquals(StandardCharsets.UTF_8, projectEncodings.getDefaultCharset());
        // The null is the file argument, so no single properties file is named.
        assertEquals(StandardCharsets.UTF_8, HostEncodingManager.getDefaultCharsetForPropertiesFiles(projectEncodings, null));
        assertEquals(StandardCharsets.UTF_8, ideEncodings.getDefaultCharset());
    }
}
