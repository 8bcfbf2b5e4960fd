package com.telsaria.studio.intellij.action.creation.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.pom.Navigatable;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.cubatree.project.LogsSection;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action of the project tree's Logs section, run from the project view's popup on that section of a
 * project that the host has imported: it writes etc/logback.xml from the platform's Gradle plug-in jar (its
 * app_home/logback.xml, found in the jar); it is not offered from an editor.
 */
@Tag("ide")
class GenerateLogbackConfigActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private static AnActionEvent event(AnAction action, Project project, Navigatable selected, ActionPlace place) {
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                : LangDataKeys.NAVIGATABLE_ARRAY.is(dataId) ? new Navigatable[]{selected} : null;
        return AnActionEvent.createFromAnAction(action, null, place.getPlace(), context);
    }

    @Test
    void writesTheLogbackFileOfTheGradlePluginJar() throws Exception {
        // the platform's Gradle plug-in jar with its logback configuration
        String logback = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration debug=\"false\"/>\n";
        Path jar = projectDir.resolve("lib/cuba-plugin.jar");
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("app_home/logback.xml"));
            zip.write(logback.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ImportedProject.write(projectDir, "global");
        // the root package, whose folder the action looks up
        Files.createDirectories(projectDir.resolve("modules/global/src/com/demo"));
        Files.writeString(projectDir.resolve("modules/global/src/metadata.xml"), "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\"/>\n</metadata>\n");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // the jar comes from the build script's class path, which only Gradle resolves (the host's import leaves it unset)
        StudioProject.getInstance(project).setGradlePluginJarPath(jar.toString());
        AnAction action = ActionManager.getInstance().getAction("GenerateLogbackConfigAction");

        LogsSection logs = new LogsSection(project, new ViewSettings() {
        });
        // from an editor's popup it is not offered
        assertFalse(ActionManager.performIfEnabled(action, event(action, project, logs, ActionPlace.EDITOR_POPUP)));
        assertFalse(Files.exists(projectDir.resolve("etc/logback.xml")));

        assertTrue(ActionManager.performIfEnabled(action, event(action, project, logs, ActionPlace.PROJECT_TREE)));
        assertEquals(logback, Files.readString(projectDir.resolve("etc/logback.xml")));
    }
}
