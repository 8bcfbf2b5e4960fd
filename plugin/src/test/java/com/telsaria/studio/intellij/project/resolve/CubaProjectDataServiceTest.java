package com.telsaria.studio.intellij.project.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.execution.RunManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.project.resolve.model.CubaModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DependencyModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.RepositoryModelImpl;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Gradle import of a CUBA project, as the host hands the resolved project data to the declared data service
 * (CubaProjectDataService): the project takes the model's settings, keeps it as its CUBA state, gets the default
 * run configuration, and once its app components resolve from the project's libraries the Project tool window shows
 * the CUBA pane.
 */
@Tag("ide")
class CubaProjectDataServiceTest {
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

    /** A folder of one IDE module with the platform's global module as the Gradle import leaves its library. */
    private PluginHost openProject() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("settings.gradle", "rootProject.name = 'demo'\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"jar://$PROJECT_DIR$/lib/cuba-global-7.2.5.jar!/\" />\n    </CLASSES>\n  </library>\n</component>\n");
        Files.createDirectories(projectDir.resolve("lib"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(projectDir.resolve("lib/cuba-global-7.2.5.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/cuba-app-component.xml"));
            jar.write(("<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                    + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n")
                    .getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        // the build's repository of the platform, a folder (Gradle gives its URL as file:/path)
        write("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml", "<metadata>\n  <versioning>\n    <versions>\n"
                + "      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        return new PluginHost(projectDir, root);
    }

    /** The project data of a Gradle refresh: the project's node with the CUBA model that the resolver extension adds. */
    private DataNode<ProjectData> resolved(CubaModelImpl model) {
        ProjectData projectData = new ProjectData(GradleConstants.SYSTEM_ID, "demo", projectDir.toString());
        DataNode<ProjectData> node = new DataNode<>(ProjectKeys.PROJECT, projectData, null);
        CubaProjectData data = new CubaProjectData();
        data.setOwner(GradleConstants.SYSTEM_ID);
        data.setCubaModel(model);
        node.createChild(CubaProjectData.KEY, data);
        return node;
    }

    private CubaModelImpl model(String platformGroup) {
        CubaModelImpl model = new CubaModelImpl();
        model.setArtifactGroup("com.demo");
        model.setArtifactVersion("0.1");
        model.setTomcatDir("deploy/tomcat");
        model.setOracleCredentials(Map.of());
        model.getRepositories().add(new RepositoryModelImpl("file:" + projectDir.resolve("repo"), null, null));
        model.getAppComponents().add(new DependencyModelImpl(platformGroup, "cuba-global", "7.2.5"));
        return model;
    }

    @Test
    void theImportedCubaProjectGetsItsStateRunConfigurationAndPane() throws Exception {
        PluginHost host = openProject();
        Project project = host.getProject();

        CountDownLatch imported = new CountDownLatch(1);
        ProjectDataImportedListener.subscribe(project, imported::countDown);
        host.importProjectData(resolved(model("com.telsaria.cuba")));
        // the import ends later on the event thread, once the project is smart
        assertTrue(imported.await(30, TimeUnit.SECONDS), "the import did not end");

        List<String> lines = host.showToolWindow("Project");
        assertEquals("CUBA", lines.get(0), String.join("\n", lines));
        StudioProject studioProject = StudioProject.getInstance(project);
        assertEquals("com.demo", studioProject.getArtifactGroup());
        CubaProjectState state = CubaProjectState.getInstance(project);
        assertTrue(state.hasState());
        assertEquals("com.demo", state.cubaModelState.getArtifactGroup());
        assertEquals(1, RunManager.getInstance(project)
                .getConfigurationSettingsList(CubaRunConfigurationType.getInstance()).size());
    }

    @Test
    void withoutThePlatformAmongItsAppComponentsNoStateIsSavedAndNoPaneShown() throws Exception {
        PluginHost host = openProject();
        Project project = host.getProject();

        CountDownLatch failed = new CountDownLatch(1);
        ProjectDataImportFailedListener.subscribe(project, failed::countDown);
        host.importProjectData(resolved(model("com.other")));
        assertTrue(failed.await(30, TimeUnit.SECONDS), "the import did not fail");

        List<String> lines = host.showToolWindow("Project");
        assertFalse(lines.contains("CUBA"), String.join("\n", lines));
        assertFalse(CubaProjectState.getInstance(project).hasState());
    }
}
