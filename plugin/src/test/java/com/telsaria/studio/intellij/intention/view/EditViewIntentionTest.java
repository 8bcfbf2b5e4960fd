/*
 * Checks that the view-editor intention depends on which XML tag the caret is in. One views.xml
 * with a root tag and a single view tag is written into the module's source folder, and the folder
 * is imported and opened. Caret offsets come from positions in the same string that was written.
 * The intention is asked with a proxied editor at each offset, under read actions.
 */
package com.telsaria.studio.intellij.intention.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intention that opens the view editor, in the views.xml of a project folder
 * imported by the host: it is offered with the caret on a view tag, and not on the root tag of the views.
 */
@Tag("ide")
class EditViewIntentionTest {
    /**
     * Written paths and host lookups share this prefix.
     */
    private static final String SRC = "modules/global/src/";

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

    /** An editor of the file whose caret stands at the offset. */
    private static Editor editorAt(int offset) {
        // Each call on the caret model answers with the offset, and each call on the editor
        // answers with the caret model. Only getCaretModel().getOffset() is meant to be used;
        // other methods may fail on the cast of the returned value.
        CaretModel caret = (CaretModel) Proxy.newProxyInstance(CaretModel.class.getClassLoader(),
                new Class<?>[]{CaretModel.class}, (proxy, method, args) -> offset);
        return (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(),
                new Class<?>[]{Editor.class}, (proxy, method, args) -> caret);
    }

    @Test
    void isOfferedOnAViewTagOnly() throws Exception {
        String views = "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view entity=\"demo_Order\" name=\"order-view\"/>\n"
                + "</views>\n";
        // The text is ASCII written as UTF-8, so each character index in the string equals the
        // document offset in the file.
        write("com/demo/views.xml", views);
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        EditViewIntention intention = new EditViewIntention();

        PsiFile file = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/views.xml")));
        // The search text starts with the tag name, so the offset falls on the name's first
        // letter, one past its '<'.
        int viewTag = views.indexOf("view entity");
        // Only the root tag matches, because in the view tag "view" is followed by " entity"
        // rather than "s xmlns".
        int rootTag = views.indexOf("views xmlns");

        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(viewTag), file)));
        // The same file is asked twice, and only the caret offset differs.
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(rootTag), file)));
    }
}
