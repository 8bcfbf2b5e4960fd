/*
 * Writes a screen descriptor whose name ends in -browse.xml and starts a host. It then registers a
 * designer provider whose accept check looks only at the file name, so the file opens in the split
 * text-and-preview editor. After the layout is set to show both, the test publishes the
 * subscription-deactivated event on the project's message bus and drains the Swing queue. It then
 * expects the old editor to show text only, and the file to have exactly one new editor of the
 * same type. Opening the file and changing the layout both happen on the Swing thread.
 */
package com.telsaria.studio.intellij.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerProvider;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview.Layout;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared CubaFileEditorManager: when the subscription is removed (RemoveSubscriptionTask publishes it), the open
 * screen editors switch to the text only and the open files are opened again.
 */
@Tag("ide")
@Tag("display")
class CubaFileEditorManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** The designer's provider without its licence check: the test begins behind it. */
    static class LicensedScreenDesignerProvider extends ScreenDesignerProvider {
        /**
         * Ignores the project and accepts by file name alone: customer-browse.xml is accepted,
         * while customer-edit.xml would not be.
         */
        @Override
        public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
            return file.getName().endsWith("-browse.xml");
        }
    }

    @Test
    void aRemovedSubscriptionShowsOpenScreenEditorsAsTextAndReopensThem() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        Path file = projectDir.resolve("com/demo/web/customer-browse.xml");
        Files.createDirectories(file.getParent());
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\"/>\n").getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        // Registered on the application's editor provider extension point under root, so the
        // extension is removed when the test's disposable is disposed.
        ApplicationManager.getApplication().getExtensionArea().<FileEditorProvider>getExtensionPoint(FileEditorProviderManager.EP_NAME)
                .registerExtension(new LicensedScreenDesignerProvider(), root);
        VirtualFile descriptor = host.findFile("com/demo/web/customer-browse.xml");
        FileEditorManager editors = FileEditorManager.getInstance(host.getProject());

        // One-element array, so the lambda that runs on the Swing thread can hand the opened
        // editor back to the test thread.
        ScreenTextEditorWithPreview[] split = new ScreenTextEditorWithPreview[1];
        SwingUtilities.invokeAndWait(() -> {
            editors.openFile(descriptor, false);
            split[0] = (ScreenTextEditorWithPreview) editors.getSelectedEditor(descriptor);
            split[0].getComponent();
            split[0].selectLayout(Layout.SHOW_EDITOR_AND_PREVIEW);
        });
        assertSame(Layout.SHOW_EDITOR_AND_PREVIEW, split[0].getLayout());

        // syncPublisher delivers the event to the project's subscribers on the calling thread,
        // which here is the test thread.
        host.getProject().getMessageBus().syncPublisher(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC)
                .subscriptionDeactivated();
        // the manager switches and reopens later on the UI thread
        SwingUtilities.invokeAndWait(() -> { });

        // Checks the editor instance opened earlier, because the switch must reach editors that
        // are already open.
        assertSame(Layout.SHOW_EDITOR, split[0].getLayout());
        FileEditor[] reopened = editors.getAllEditors(descriptor);
        assertEquals(1, reopened.length);
        // assertInstanceOf returns the cast editor, so this one line checks both that the reopened
        // editor is a split editor and that it is a new instance.
        assertNotSame(split[0], assertInstanceOf(ScreenTextEditorWithPreview.class, reopened[0]));
    }
}
