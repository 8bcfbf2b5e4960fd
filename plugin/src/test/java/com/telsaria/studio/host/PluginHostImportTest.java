package com.telsaria.studio.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import that the host's command line runs on opening a folder, as the IDE's Gradle import does: the plug-in's
 * model builder reads the project's build script (as the host reads it), and the declared data service gives the
 * project the script's artifact group and, through its app component, the platform's version, which is the
 * project's platform version. The example project opens so too, and its platform version is read from the build
 * script that its root module holds.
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

    @Test
    void theOpenedFolderTakesItsArtifactGroupAndPlatformFromItsBuildScript() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        ImportedProject.write(projectDir, "global");

        PluginHost host = ImportedProject.open(projectDir, root);

        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        assertEquals("com.demo", studioProject.getArtifactGroup());
        assertEquals("7.2.5", studioProject.getCubaProject().getVersion());
        // the version that Project properties shows and changes
        assertEquals("7.2.5", studioProject.getPlatformVersion());
    }

    @Test
    void theBuildScriptsApplyOfThePlatformPluginIsFound() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        ImportedProject.write(projectDir, "global");

        PluginHost host = ImportedProject.open(projectDir, root);

        // the statement after which Kotlin support adds the Kotlin plug-in's apply
        assertEquals("apply(plugin: 'cuba')", ReadAction.compute(() -> ProjectParseHelper.getApplyCubaPluginExpression(
                (GroovyFileImpl) PsiManager.getInstance(host.getProject()).findFile(host.findFile("build.gradle"))).getText()));
    }

    @Test
    void theExampleProjectTakesItsPlatformVersionFromTheBuildScriptOfItsRootModule() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        ImportedProject.copyExample(projectDir);

        PluginHost host = new PluginHost(projectDir, root);
        assertTrue(host.importProject(), "the import did not end as imported");

        // its library is a class folder, not a cuba-global jar
        assertEquals("7.2.5", PlatformVersion.getVersion(host.getProject()));

        // the import also starts the server of the project's HSQL data store in the background, with its files in the
        // project folder: the test lets it start, and closing the project stops it before the folder is deleted
        HsqlServer hsql = HsqlServer.getInstance();
        for (int i = 0; i < 300 && hsql.serversIsEmpty(); i++) {
            Thread.sleep(100);
        }
        Disposer.dispose(root);
        assertTrue(hsql.serversIsEmpty(), "the HSQL server outlived its project");
    }
}
