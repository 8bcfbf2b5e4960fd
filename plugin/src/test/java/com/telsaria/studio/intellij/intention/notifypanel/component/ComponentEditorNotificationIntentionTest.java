package com.telsaria.studio.intellij.intention.notifypanel.component;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intentions that click the Subscribe and Inject buttons of the component panel: offered in a managed
 * bean's editor that holds the panel the declared provider made for it, with the caret inside the class; not without
 * the panel, nor with the caret outside the class.
 */
@Tag("ide")
class ComponentEditorNotificationIntentionTest {
    private static final String SRC = "modules/core/src/";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(SRC + path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void areOfferedInsideAManagedBeanWithItsPanel() throws Exception {
        write("org/springframework/stereotype/Component.java",
                "package org.springframework.stereotype;\n\npublic @interface Component {\n    String value() default \"\";\n}\n");
        String worker = "package com.demo.core;\n\n"
                + "@org.springframework.stereotype.Component(\"demo_OrderWorker\")\npublic class OrderWorker {\n"
                + "    protected String name;\n}\n";
        write("com/demo/core/OrderWorker.java", worker);
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        VirtualFile file = host.findFile(SRC + "com/demo/core/OrderWorker.java");
        FileEditor fileEditor = FileEditorManager.getInstance(project).openFile(file, false)[0];
        Editor editor = ((TextEditor) fileEditor).getEditor();
        editor.getCaretModel().moveToOffset(worker.indexOf("name;"));
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        List<EditorNotificationIntention> intentions = List.of(new EventsIntention(), new InjectIntention());

        // no panel over the editor: no button to click
        for (EditorNotificationIntention intention : intentions) {
            assertFalse(ReadAction.compute(() -> intention.isAvailable(project, editor, psiFile)), intention.getFamilyName());
        }

        // the panel the declared provider makes for this editor, held by the editor under the provider's key
        CubaEditorNotificationPanel panel = (CubaEditorNotificationPanel)
                new ComponentEditorNotificationProvider().createNotificationPanel(file, fileEditor, project);
        assertNotNull(panel, "no panel over the managed bean");
        editor.putUserData(ComponentEditorNotificationProvider.KEY, panel);
        for (EditorNotificationIntention intention : intentions) {
            assertTrue(ReadAction.compute(() -> intention.isAvailable(project, editor, psiFile)), intention.getFamilyName());
            // the button the intention clicks is on the panel
            assertNotNull(panel.findActionBtnById(intention.getActionId()), intention.getFamilyName());
        }

        // outside the class (on the package statement) they are not offered
        editor.getCaretModel().moveToOffset(0);
        for (EditorNotificationIntention intention : intentions) {
            assertFalse(ReadAction.compute(() -> intention.isAvailable(project, editor, psiFile)), intention.getFamilyName());
        }
    }
}
