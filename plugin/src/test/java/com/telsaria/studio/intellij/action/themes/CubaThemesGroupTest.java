/*
 * Builds a temporary project folder whose web module holds one theme's defaults SCSS file, opens
 * it through the host, and asks the registered "CubaThemesGroup" group for its children using a
 * data context that answers only the project. It checks the types of the first two children, runs
 * the third one, and checks which file the editor manager then has open. The disposable root owns
 * everything the host opens and is disposed after each test.
 */
package com.telsaria.studio.intellij.action.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared themes group, on a project folder with a web module holding a theme: it offers the two
 * theme creation actions and an edit action for the theme, and that action opens the theme's variables
 * file.
 */
@Tag("ide")
class CubaThemesGroupTest {
    /**
     * JUnit gives each test a fresh empty directory and deletes it afterwards, so no files carry
     * over between runs.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to ImportedProject.open; disposing it in tearDown releases what was
     * registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * The path is resolved against projectDir, missing parent directories are created first, and
     * Files.write replaces any existing file with the UTF-8 bytes.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void offersAnEditActionForTheThemeThatOpensItsVariables() throws Exception {
        // Written before the project is opened, so the theme file is already on disk when the host
        // loads the folder.
        write("modules/web/themes/mytheme/mytheme-defaults.scss", "$v-font-size: 14px;\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        AnAction group = ActionManager.getInstance().getAction("CubaThemesGroup");
        // Every data id except the project gets null, so the group and its edit action must work
        // from the project alone.
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;

        // The cast fails the test with a ClassCastException if the action registered under that id
        // is not a CubaThemesGroup.
        AnAction[] children = ((CubaThemesGroup) group).getChildren(
                AnActionEvent.createFromAnAction(group, null, ActionPlaces.UNKNOWN, context));

        // Order matters: only the first two children are type-checked, and the third is taken to
        // be the edit action for the single theme.
        assertEquals(3, children.length);
        assertTrue(children[0] instanceof CreateThemeExtensionAction);
        assertTrue(children[1] instanceof CreateCustomThemeAction);
        // Calls actionPerformed directly, so the action's update and enabled state are not
        // consulted.
        children[2].actionPerformed(AnActionEvent.createFromAnAction(children[2], null, ActionPlaces.UNKNOWN, context));
        VirtualFile[] open = FileEditorManager.getInstance(project).getOpenFiles();
        // The project was just opened, so the one open file can only be the one the edit action
        // opened.
        assertEquals(1, open.length);
        assertEquals("mytheme-defaults.scss", open[0].getName());
    }
}
