package com.telsaria.studio.intellij.project.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.projectWizard.ProjectSettingsStep;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.roots.ui.configuration.ModulesProvider;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.CheckBoxList;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared new-project wizard (CubaModuleBuilder) driven as the IDE's: its repositories step, then the settings
 * step with its namespace, package and platform version; its finish generates the project from the studio's new-project
 * templates (pm/newProject), with the platform's default database (HSQL) as the main data source, and the host imports
 * the written folder as the IDE's Gradle import does.
 */
@Tag("ide")
class CubaModuleBuilderTest {
    @TempDir
    Path dir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Presses Space on the row of the list, as the user ticks or clears its check box. */
    private static void toggle(CheckBoxList<?> list, int index) {
        list.setSelectedIndex(index);
        for (KeyListener listener : list.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        }
    }

    private static CheckBoxList<?> findList(Component component) {
        if (component instanceof CheckBoxList) {
            return (CheckBoxList<?>) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                CheckBoxList<?> found = findList(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void finishingTheWizardWritesAProjectThatTheHostImports() throws Exception {
        Path projectDir = Files.createDirectories(dir.resolve("sales"));
        // the platform's repository, a folder, which the user saved in the IDE before
        write(dir.resolve("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml"), "<metadata>\n  <versioning>\n"
                + "    <versions>\n      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        PluginHost host = new PluginHost(projectDir, root);
        BaseProjectsRepo.getInstance().saveBaseProjectGroups(
                new Repository(Repository.FILE_PREFIX + dir.resolve("repo")), List.of(), "platform");

        CubaModuleBuilder builder = new CubaModuleBuilder();
        WizardContext context = new WizardContext(null, root);
        context.setProjectName("sales");
        context.setProjectFileDirectory(projectDir.toString());
        // the first page: the repositories, where the user takes the saved one instead of the default
        ModuleWizardStep repositoriesStep = builder.getCustomOptionsStep(context, root);
        CheckBoxList<?> repositories = findList(repositoriesStep.getComponent());
        toggle(repositories, 0);
        toggle(repositories, 1);
        ModuleWizardStep[] steps = builder.createWizardSteps(context, ModulesProvider.EMPTY_MODULES_PROVIDER);
        assertTrue(repositoriesStep.validate());
        repositoriesStep.updateDataModel();
        for (ModuleWizardStep step : steps) {
            step.updateStep();
            assertTrue(step.validate());
            step.updateDataModel();
        }
        // the last page: the project's name and folder, with the builder's fields
        ProjectSettingsStep settingsStep = new ProjectSettingsStep(context);
        ModuleWizardStep cubaStep = builder.modifySettingsStep(settingsStep);
        assertTrue(cubaStep.validate());
        settingsStep.updateDataModel();
        cubaStep.updateDataModel();

        builder.commit(host.getProject(), null, ModulesProvider.EMPTY_MODULES_PROVIDER);

        // the project's main data source, the platform's default database (HSQL)
        String dataSource = Files.readString(projectDir.resolve("modules/core/web/META-INF/context.xml"));
        assertTrue(dataSource.contains("driverClassName=\"org.hsqldb.jdbc.JDBCDriver\" url=\"jdbc:hsqldb:hsql://localhost/sales\""),
                dataSource);
        // the platform's global module as the IDE's Gradle import resolves the project's app component into a library
        write(projectDir.resolve(".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml"), "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"file://" + dir.resolve("lib/cuba-global") + "\" />\n    </CLASSES>\n  </library>\n</component>\n");
        write(dir.resolve("lib/cuba-global/META-INF/cuba-app-component.xml"), "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
        assertTrue(host.importProject(), "the import did not end as imported");

        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        assertEquals("7.2.5", studioProject.getCubaProject().getVersion());
        assertEquals("com.company.sales", studioProject.getArtifactGroup());
    }
}
