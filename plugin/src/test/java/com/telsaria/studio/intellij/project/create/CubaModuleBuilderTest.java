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
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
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
 * step with its namespace, package and platform version; its finish generates the project from the studio's templates,
 * with the platform's default database (HSQL) as the main data source.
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

    private void write(Path file, String text) throws Exception {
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
    void finishingTheWizardGeneratesTheProjectWithItsMainDataSource() throws Exception {
        Path projectDir = Files.createDirectories(dir.resolve("sales"));
        // the platform's repository, a folder, which the user saved in the IDE before
        write(dir.resolve("repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml"), "<metadata>\n  <versioning>\n"
                + "    <versions>\n      <version>7.2.5</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        // the studio's new-project template of the data source (the studio's templates folder, which the tree lacks)
        Path templates = dir.resolve("templates");
        write(templates.resolve("pm/newProject/modules/core/web/META-INF/context.xml"),
                "<Resource name=\"jdbc/CubaDS\" driverClassName=\"${project_dbProperties_driver}\""
                        + " url=\"${project_dbProperties_url}\" username=\"${project_dbProperties_user}\"/>\n");
        PluginHost host = new PluginHost(projectDir, root);
        Field templatesPath = Studio.class.getDeclaredField("templatesPath");
        templatesPath.setAccessible(true);
        Path studioTemplates = (Path) templatesPath.get(null);
        templatesPath.set(null, templates);
        try {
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

            assertEquals("<Resource name=\"jdbc/CubaDS\" driverClassName=\"org.hsqldb.jdbc.JDBCDriver\""
                            + " url=\"jdbc:hsqldb:hsql://localhost/sales\" username=\"sa\"/>\n",
                    Files.readString(projectDir.resolve("modules/core/web/META-INF/context.xml")));
        } finally {
            templatesPath.set(null, studioTemplates);
        }
    }
}
