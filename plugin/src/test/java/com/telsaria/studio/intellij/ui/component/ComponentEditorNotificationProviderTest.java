/*
 * Checks ComponentEditorNotificationProvider directly. The test writes a minimal stereotype
 * Component annotation and two classes into the core module's sources, one annotated with it and
 * one plain, imports the project, and asks the provider for a panel over each class's opened
 * editor. The annotated class must get a CubaEditorNotificationPanel with the Subscribe and Inject
 * buttons, looked up by their CAPTION ids, and the plain class must get null.
 */
package com.telsaria.studio.intellij.ui.component;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared provider of the panel over a managed bean's editor: a Spring component gets its Subscribe and
 * Inject buttons, a plain class no panel.
 */
@Tag("ide")
class ComponentEditorNotificationProviderTest {
    /**
     * Source root of the core module, prefixed to every path given to write and findFile.
     */
    private static final String SRC = "modules/core/src/";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text under SRC, creating the package folders first.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(SRC + path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void offersSubscribeAndInjectOverAManagedBeanOnly() throws Exception {
        // The annotation type is declared in the project's own sources, so the annotated class can
        // refer to it.
        write("org/springframework/stereotype/Component.java",
                "package org.springframework.stereotype;\n\npublic @interface Component {\n    String value() default \"\";\n}\n");
        write("com/demo/core/OrderWorker.java", "package com.demo.core;\n\n"
                + "@org.springframework.stereotype.Component(\"demo_OrderWorker\")\npublic class OrderWorker {\n}\n");
        write("com/demo/core/OrderHelper.java", "package com.demo.core;\n\npublic class OrderHelper {\n}\n");
        // The core module must be listed, since the classes are written under modules/core/src.
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        ComponentEditorNotificationProvider provider = new ComponentEditorNotificationProvider();
        VirtualFile worker = host.findFile(SRC + "com/demo/core/OrderWorker.java");
        // Opens the file without focusing it, and passes the first returned editor to the
        // provider.
        FileEditor workerEditor = FileEditorManager.getInstance(project).openFile(worker, false)[0];
        CubaEditorNotificationPanel panel = (CubaEditorNotificationPanel) provider.createNotificationPanel(worker, workerEditor, project);
        assertNotNull(panel, "no panel over the managed bean");
        assertNotNull(panel.findActionBtnById(ComponentEditorNotificationProvider.SubscribeToEventAction.CAPTION));
        assertNotNull(panel.findActionBtnById(ComponentEditorNotificationProvider.InjectAction.CAPTION));

        VirtualFile helper = host.findFile(SRC + "com/demo/core/OrderHelper.java");
        FileEditor helperEditor = FileEditorManager.getInstance(project).openFile(helper, false)[0];
        // The plain class yields no panel at all, rather than a panel without buttons.
        assertNull(provider.createNotificationPanel(helper, helperEditor, project));
    }
}
