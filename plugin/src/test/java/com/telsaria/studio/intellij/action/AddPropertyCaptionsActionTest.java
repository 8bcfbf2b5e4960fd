package com.telsaria.studio.intellij.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that adds the captions missing from a messages file open in the editor, run from that
 * editor (its data context carries the editor) in a CUBA project folder: the enum beside the file gets a caption
 * for its constant that had none, after the line of its last caption.
 */
@Tag("ide")
class AddPropertyCaptionsActionTest {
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

    @Test
    void addsTheMissingCaptionOfAnEnumConstant() throws Exception {
        // the platform's root entity interface: what makes the folder a CUBA project (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("com/demo/entity/OrderStatus.java", "package com.demo.entity;\n\npublic enum OrderStatus {\n    NEW,\n    IN_WORK\n}\n");
        write("com/demo/entity/messages.properties", "OrderStatus.NEW = New\nother = Other\n");
        PluginHost host = new PluginHost(projectDir, root);
        Editor editor = FileEditorManager.getInstance(host.getProject()).openTextEditor(
                new OpenFileDescriptor(host.getProject(), host.findFile("com/demo/entity/messages.properties"), 0), true);
        AnAction action = ActionManager.getInstance().getAction("AddPropertyCaptionsAction");

        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : CommonDataKeys.EDITOR.is(dataId) ? editor : null);
        assertTrue(ActionManager.performIfEnabled(action, event));

        assertEquals("OrderStatus.NEW = New\nOrderStatus.IN_WORK = In Work\nother = Other\n", editor.getDocument().getText());
    }
}
