/*
 * Writes a one-module project whose folder holds a base screen descriptor and an extending one
 * that overrides its button. It opens the extending descriptor with the caret on the button's id
 * and performs the action synchronously with a hand-built data context. It then checks that the
 * selected editor shows the base descriptor and that its caret sits where the base's button tag
 * starts.
 */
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that jumps from a tag of a screen descriptor that extends another to the same element of the
 * ancestor, run from the extending descriptor's editor (its data context carries the editor and its file): the
 * ancestor opens with its caret on the tag of the same id.
 */
@Tag("ide")
class GoToExtendedElementTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates missing parent folders, then writes the text as UTF-8, replacing any file already
     * there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void opensTheAncestorAtTheElementOfTheSameId() throws Exception {
        // The base holds two ids, title and okBtn; only okBtn recurs in the extension, so it is
        // the element the jump must match.
        String base = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout>\n"
                + "        <label id=\"title\" value=\"Customers\"/>\n"
                + "        <button id=\"okBtn\" caption=\"OK\"/>\n"
                + "    </layout>\n"
                + "</window>\n";
        // The extends value is the same path under which the base is written below.
        String extension = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\"\n"
                + "        extends=\"com/demo/web/customer-browse.xml\">\n"
                + "    <layout>\n"
                + "        <button id=\"okBtn\" caption=\"Save\"/>\n"
                + "    </layout>\n"
                + "</window>\n";
        // the project's one module, whose content is the folder (the descriptors are searched in the project's modules)
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$ is .idea/modules, so ../.. resolves to the project folder itself.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/demo/web/customer-browse.xml", base);
        write("com/demo/web/ext-customer-browse.xml", extension);
        PluginHost host = new PluginHost(projectDir, root);
        FileEditorManager editors = FileEditorManager.getInstance(host.getProject());
        VirtualFile file = host.findFile("com/demo/web/ext-customer-browse.xml");
        // The caret starts at the o of okBtn inside the id value, not on the tag.
        Editor editor = editors.openTextEditor(new OpenFileDescriptor(host.getProject(), file, extension.indexOf("okBtn")), true);
        AnAction action = ActionManager.getInstance().getAction("GoToExtendedElement");

        // Besides the project and editor, this context also answers PSI_FILE with the extending
        // descriptor's PSI; other keys get null.
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : CommonDataKeys.EDITOR.is(dataId) ? editor
                        : CommonDataKeys.PSI_FILE.is(dataId) ? PsiManager.getInstance(host.getProject()).findFile(file) : null);
        // No dialog is involved, so the action runs on the test thread and its Boolean is checked
        // at once.
        assertTrue(ActionManager.performIfEnabled(action, event));

        assertEquals("customer-browse.xml", editors.getSelectedFiles()[0].getName());
        // The expected offset is the start of the base's button tag, not of its id value, and not
        // the label that precedes it.
        assertEquals(base.indexOf("<button"), editors.getSelectedTextEditor().getCaretModel().getOffset());
    }
}
