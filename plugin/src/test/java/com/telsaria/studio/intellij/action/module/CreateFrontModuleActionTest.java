package com.telsaria.studio.intellij.action.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared front module actions, on a parsed project folder whose modules (core, global, web) have
 * no front module: the create action is offered and the remove action is not.
 */
@Tag("ide")
class CreateFrontModuleActionTest {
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

    private boolean offered(String actionId, Project project) {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, context);
        action.update(event);
        return event.getPresentation().isEnabledAndVisible();
    }

    @Test
    void offersToCreateTheFrontModuleOfAProjectWithoutOne() throws Exception {
        StringBuilder modules = new StringBuilder();
        for (String name : new String[]{"core", "global", "web"}) {
            modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-").append(name).append(".iml\" />\n");
            write(".idea/modules/app-" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                    + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../modules/"
                    + name + "\" />\n  </component>\n</module>\n");
            Files.createDirectories(projectDir.resolve("modules/" + name));
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        PluginHost host = new PluginHost(projectDir, root);
        // what the Gradle import of the project leaves in StudioProject: its group and its platform
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));

        assertTrue(offered("CreateFrontModuleAction", host.getProject()));
        assertFalse(offered("RemoveFrontModuleAction", host.getProject()));
        assertFalse(offered("CreateWebModuleAction", host.getProject()));
    }
}
